package testing

import backend.BackendServer
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * Base of the tests that start the app against the backend stand-in: one server per test class,
 * which the Application finds through the calsaro.backend.url setting.
 */
abstract class BackendTest {
    companion object {
        lateinit var backend: BackendServer

        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = BackendServer().start()
            System.setProperty("calsaro.backend.url", backend.url)
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
            System.clearProperty("calsaro.backend.url")
        }
    }
}
