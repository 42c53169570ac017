package sdk;

import android.content.Context;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;
import events.FactoryParams;
import events.ObjectFactory;

/** Holds the context its users fill on first need; ObjectFactory keeps one instance. */
public class ContextHolder implements ObjectFactoryInitializationStrategy {
    public Context contextSafe;

    @Override
    public void initialize(ObjectFactory objectFactory, FactoryParams factoryParams) {
    }

    @Override
    public boolean keepsInstance() {
        return true;
    }
}
