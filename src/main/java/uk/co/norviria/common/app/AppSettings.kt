package uk.co.norviria.common.app

import java.nio.file.Path
import java.nio.file.Paths

/**
 * The application's settings folder in the user's home, where updates are downloaded.
 */
fun appSettingsFolder(): Path = Paths.get(System.getProperty("user.home"), ".norviria")
