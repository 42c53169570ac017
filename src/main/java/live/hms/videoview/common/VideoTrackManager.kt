/*
 * Binds one video track at a time to a renderer's sink and, for remote tracks, can pick the
 * simulcast layer whose resolution is nearest the view size. The owner supplies the sink and the
 * renderer lifecycle as callbacks: addTrack initialises the renderer once and swaps tracks, while
 * removeTrack unbinds and releases it. View sizes arrive through onSizeChanged. The
 * pendingTrackUpdate flag carries a layer request either to an immediate setLayer on the bound
 * remote track or to the next bind if no track is bound. Renderer events are forwarded to the
 * state listener on the main looper.
 */
package live.hms.videoview.common

import android.os.Handler
import android.os.Looper
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.videoview.ResolutionChangeListener
import live.hms.videoview.VideoViewStateChangeListener
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

class VideoTrackManager(
    val attachedVideoSink: () -> VideoSink,
    val initRenderer: (RendererCommon.RendererEvents) -> Unit,
    val releaseRenderer: () -> Unit,
    val clearFrame: () -> Unit,
    val enableAutoSimulcast: Boolean = true,
) : RendererCommon.RendererEvents {
    var currentTrack: HMSVideoTrack? = null
        private set
    private var isInitialised = false
    /**
     * True while a layer choice is owed; it is cleared only after updateSimulcastLayer has handled
     * a remote track.
     */
    private var pendingTrackUpdate = false
    private var resolutionChangeListener: ResolutionChangeListener? = null
    internal var videoViewStateChangeListener: VideoViewStateChangeListener? = null

    /**
     * Stays at -1 until the first onSizeChanged; with both at -1 the product is 1, so layer
     * picking then favours the smallest layer.
     */
    private var currentWidth: Int = -1
    private var currentHeight: Int = -1
    private var isAutoSimulcastEnabled: Boolean = enableAutoSimulcast


    private fun bind(track:HMSVideoTrack){
        // Returns null unless a layer request is pending; in that case the closest layer is used
        // for the initial sink instead of the track's current layer.
        val layer = updateSimulcastLayer(track, false)
        if(track is HMSRemoteVideoTrack){
            //track can be local/remote, avoid creating as a separate object
            //but we need to differentiate
            track.addSinkInternal(attachedVideoSink(),layer?:track.layer)
        }else if(track is HMSLocalVideoTrack){
            track.addSink(attachedVideoSink())
        }
        this.currentTrack = track
    }

    private fun dispatchAutoSimulcastLayerUpdate(){
        if(!isAutoSimulcastEnabled){
            return;
        }
        // A request that is already pending is left for the next bind to satisfy.
        if(pendingTrackUpdate){
            return;
        }
        // With no track bound, the request is kept so that bind picks the layer once a track
        // arrives.
        if(currentTrack==null){
            pendingTrackUpdate = true
            return;
        }
        currentTrack?.let {
            //auto simulcast update.
            if(it is HMSRemoteVideoTrack){
                pendingTrackUpdate = true
                updateSimulcastLayer(it,true)
            }
        }
    }

    private fun pickTheClosestLayerBasedOnResolution(track: HMSRemoteVideoTrack,width:Int,height:Int):HMSLayer?{
        val simulcastLayerDefs = track.layerDefinition
        if(simulcastLayerDefs==null || simulcastLayerDefs.isEmpty()){
            return null
        }
        // first layer whose pixel count is nearest to the view's
        var closestLayerDef: HMSSimulcastLayerDefinition = simulcastLayerDefs.last()
        // The strict < below keeps the earliest layer on ties; the initial last() is returned only
        // if no difference beats Int.MAX_VALUE.
        var minPixelDiff = Int.MAX_VALUE
        for (layerDef in simulcastLayerDefs) {
            // Example: a 640x360 view is 230400 px; layers of 320x180, 640x360 and 1280x720 give
            // differences of 172800, 0 and 691200, so the 640x360 layer wins.
            val pixelDiff = Math.abs((width * height) - (layerDef.resolution.width * layerDef.resolution.height))
            if (pixelDiff < minPixelDiff) {
                closestLayerDef = layerDef
                minPixelDiff = pixelDiff
            }
        }
        return closestLayerDef.layer
    }

    /**
     * Keeps the renderer from being initialised twice; it pairs with safeRelease so that init can
     * run again after a release.
     */
    private fun safeInit(){
        if(!isInitialised) {
            initRenderer(this)
            isInitialised = true
        }
    }

    private fun safeRelease() {
        if(isInitialised) {
            releaseRenderer()
            isInitialised = false
        }
    }

    private fun unbind(track:HMSVideoTrack){
        track.removeSink(attachedVideoSink())
        currentTrack = null
    }

    /**
     * With onProcess true the layer is applied to the track at once; with false it is only
     * returned, so that bind can pass it to addSinkInternal.
     */
    private fun updateSimulcastLayer(track: HMSVideoTrack, onProcess:Boolean):HMSLayer?{
        if(pendingTrackUpdate==false){
            return null //no auto layer change
        }
        if(!isAutoSimulcastEnabled){
            return null
        }
        if(track is HMSRemoteVideoTrack){
            val closestLayer = pickTheClosestLayerBasedOnResolution(track, currentWidth, currentHeight)
            if(closestLayer!=null){
                if(onProcess) {
                    track.setLayer(closestLayer)
                }
            }
            pendingTrackUpdate = false
            return closestLayer
        }
        return null
    }

    fun addTrack(track: HMSVideoTrack?, clearFrameBuffer: Boolean = false) {
        this.safeInit()
        // The same remote trackId with the same ssrc means the sink is already attached, so the
        // re-add is skipped; a changed ssrc forces a rebind.
        if(track is HMSRemoteVideoTrack && currentTrack is HMSRemoteVideoTrack && currentTrack?.trackId == track.trackId && (currentTrack as? HMSRemoteVideoTrack)?.ssrc == track.ssrc) {
            return
        }
        // Local tracks are compared by trackId only.
        if(track is HMSLocalVideoTrack && (currentTrack as? HMSLocalVideoTrack)?.trackId == track.trackId){
            return
        }
        // The old sink is detached before the new one is attached, so only the new track feeds the
        // renderer afterwards.
        currentTrack?.let {
            unbind(it)
            if (clearFrameBuffer) clearFrame()
        }
        // A null track leaves the view with no track once the old one is unbound.
        if (track != null) bind(track)
    }

    /**
     * Turning selection back on immediately requests a layer for the current view size.
     */
    internal fun disableAutoSimulcastLayerSelect(disable:Boolean){
        isAutoSimulcastEnabled = !disable
        dispatchAutoSimulcastLayerUpdate()
    }

    override fun onFirstFrameRendered() {
        Handler(Looper.getMainLooper()).post {
            videoViewStateChangeListener?.onFirstFrameRendered()
        }
    }

    /**
     * The rotation is dropped here; only the width and height reach the listener.
     */
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        Handler(Looper.getMainLooper()).post {
            videoViewStateChangeListener?.onResolutionChange(videoWidth, videoHeight)
        }
    }

    internal fun onSizeChanged(width: Int, height: Int){
        if(currentWidth!=width || currentHeight!=height){
            currentWidth = width
            currentHeight = height
            dispatchAutoSimulcastLayerUpdate()
        }
    }

    /**
     * Release runs even when no track is bound, so the renderer can still be torn down.
     */
    internal fun removeTrack() {
        if(currentTrack==null){
            safeRelease()
            return
        }
        unbind(currentTrack!!)
        safeRelease()
    }
}
