package yo.lib.model.landscape.api.common.model

import kotlinx.serialization.Serializable

/** A landscape as the landscape API tells it: its short id, name and the users' likes and dislikes. */
@Serializable
class ServerLandscapeInfo(
    var id: String? = null,
    var name: String? = null,
    var likes: Int = 0,
    var dislikes: Int = 0
)
