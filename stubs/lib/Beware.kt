// Stand-in for pt.beware's RouteCore (not served): this app keeps no route cache of its own, so there is
// nothing to trim.
package pt.beware.RouteCore

class RouteCore private constructor() {
    fun trimCache() {}

    companion object {
        private val core = RouteCore()

        @JvmStatic
        fun getCore() = core
    }
}
