package events

/** Parameters handed to an object that [ObjectFactory] sets up. */
class FactoryParams
