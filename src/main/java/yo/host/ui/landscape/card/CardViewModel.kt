/*
 * Loads and redraws a landscape's card. setLandscapeItem must be called before load or like, which
 * otherwise do nothing. Both fetch from LandscapeWebClient on the worker thread controller and
 * post back to the mp thread controller. There info is stored and the drawn card goes out on
 * onCardLoaded.
 */
package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import rs.lib.mp.Threads
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.RsLocale
import yo.host.ui.landscape.item.LandscapeItem
import yo.lib.model.landscape.api.common.LandscapeWebClient
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

/**
 * Loads a landscape's card: its info and likes from the landscape API (LandscapeWebClient, off the
 * main thread), drawn as the card image. A plain thumbnail stands first while the card loads.
 */
class CardViewModel : ViewModel() {
    private val loadingState = MutableLiveData(false)
    val onCardLoaded = Signal<LoadedCard>()
    private var landscapeItem: LandscapeItem? = null
    private var thumbnailCallback: ((Bitmap) -> Unit)? = null

    /** The info of the last load; null before it or when the server had none. */
    var info: ServerLandscapeInfo? = null
        private set

    fun getLoadingState(): LiveData<Boolean> = loadingState

    fun setLandscapeItem(item: LandscapeItem) {
        landscapeItem = item
    }

    fun setThumbnailCallback(callback: ((Bitmap) -> Unit)?) {
        thumbnailCallback = callback
    }

    fun load() {
        val item = landscapeItem ?: return
        loadingState.value = true
        // The first picture is a 16 by 10 bitmap filled with the card background colour, given at
        // once while the card loads.
        thumbnailCallback?.invoke(Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(BACKGROUND) })
        // The server gets only the part after the last slash: an id a/b/xyz asks for xyz, and an
        // id without a slash is sent whole.
        val shortId = item.landscapeId.substringAfterLast('/')
        Threads.getWorkerThreadController().post(Runnable {
            val loaded = LandscapeWebClient().getInfo(shortId)
            // The LiveData and info are touched only through the mp thread controller, never on
            // the worker.
            Threads.getMpThreadController().post(Runnable {
                info = loaded
                loadingState.value = false
                // A loaded card is animated; a card redrawn after a like is not.
                onCardLoaded.dispatch(LoadedCard(drawCard(loaded, item.landscapeId), true))
            })
        })
    }

    /** The user likes the landscape: the server counts it, and the card shows the count it answers. */
    fun like() {
        val item = landscapeItem ?: return
        Threads.getWorkerThreadController().post(Runnable {
            val liked = LandscapeWebClient().like(item.landscapeId.substringAfterLast('/'))
            Threads.getMpThreadController().post(Runnable {
                // When the like call returns null, the earlier info stays and the card is redrawn
                // from it.
                if (liked != null) info = liked
                onCardLoaded.dispatch(LoadedCard(drawCard(info, item.landscapeId), false))
            })
        })
    }

    /**
     * Draws on a 600 by 240 bitmap. The name, or the full landscape id when there is no info or
     * name, goes at y 60. The like and dislike counts go at y 120, only when info exists.
     */
    private fun drawCard(info: ServerLandscapeInfo?, landscapeId: String): Bitmap {
        val bitmap = Bitmap.createBitmap(600, 240, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(BACKGROUND)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 36f }
        canvas.drawText(info?.name ?: landscapeId, 24f, 60f, paint)
        if (info != null) {
            paint.textSize = 28f
            canvas.drawText(RsLocale.format("Likes: {0}", info.likes) + "   " + RsLocale.format("Dislikes: {0}", info.dislikes), 24f, 120f, paint)
        }
        return bitmap
    }

    companion object {
        private const val BACKGROUND = 0xFF37474F.toInt()
    }
}
