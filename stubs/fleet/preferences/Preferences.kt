// Stand-in for the host editor's API: whether this build is unpublished (the setting `ship.unpublished`).
package fleet.preferences

fun isFleetUnpublishedBuild(): Boolean = System.getProperty("ship.unpublished").toBoolean()
