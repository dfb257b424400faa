package se.bellelix.runbit

/**
 * App-wide settings. The servers are settings (system properties), so a run can point them at the
 * stand-ins on this machine.
 */
object Constants {
    const val styleUrl = "mapbox://styles/mapbox/streets-v11"

    /** The game's server; the property runbit.server points it elsewhere. */
    val serverUrl: String
        get() = System.getProperty("runbit.server", "https://api.example")

    /** The road-tile server; the property runbit.tiles points it elsewhere. */
    val tileUrl: String
        get() = System.getProperty("runbit.tiles", "https://tiles.example")
}
