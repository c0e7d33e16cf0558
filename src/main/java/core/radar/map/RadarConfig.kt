/*
 * Process-wide values kept in the companion. setup replaces all three together, and
 * CapabilitiesAdapter reads networkId and contentProviderId on each request.
 */
package core.radar.map

/** The radar service's base URL and the ids sent with each capabilities request. */
class RadarConfig {
    companion object {
        var baseUrl: String? = null
        var networkId: String? = null
        var contentProviderId: String? = null

        fun setup(baseUrl: String?, networkId: String?, contentProviderId: String?) {
            this.baseUrl = baseUrl
            this.networkId = networkId
            this.contentProviderId = contentProviderId
        }
    }
}
