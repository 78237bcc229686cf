/*
 * Stand-in for the Flutter embedding's host activity (FlutterActivity): a ComponentActivity that
 * creates a FlutterEngine in onCreate, attaches the engine's plugins to itself, lets the app
 * configure the engine, and detaches and destroys it in onDestroy. `flutterEngine` is the handle
 * through which tests and the start command reach the Dart side.
 */
package flutterhost

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterHostActivity : ComponentActivity() {

    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        flutterEngine.plugins.attachToActivity(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine.destroy()
        super.onDestroy()
    }
}
