package yo.host.ui.landscape.viewmodel.state

import yo.lib.gl.stage.landscape.LandscapeInfo

/** Whether the landscapes are being loaded. */
class LoadingState(val loading: Boolean)

/** A dialog of the landscape screen, shown or hidden. */
open class DialogState(val show: Boolean)

/** The dialog that offers a locked landscape in the full version. */
class UnlockDialogState(val info: LandscapeInfo) : DialogState(true)

/** The row (vertical) and the item in it (horizontal) to scroll to. */
class ScrollState(val vertical: Int, val horizontal: Int)
