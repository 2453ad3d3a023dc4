/*
 * The start of the phone stand-in (./run): starts the backend stand-in on a free port of
 * 127.0.0.1, points the app at it, then runs the app under Robolectric as its host and reads the
 * user's commands from standard input, one a line, until "quit" or the end of input.
 */
package stubs.phone

import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Phone {

    @Test
    fun run() {
        val device = Device { println(it) }
        device.launch()
        device.screen().forEach { println(it) }
        device.idle()
        device.screen().forEach { println(it) }

        val input = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach { input.put(it) }
            input.put("quit")
        }.apply { isDaemon = true }.start()

        while (true) {
            val line = input.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) {
                // Between commands the phone keeps running: HTTP answers, pushes, MQTT messages.
                shadowOf(Looper.getMainLooper()).idle()
                device.step()
                continue
            }
            if (line.isBlank()) continue
            if (line.trim() == "quit") break
            println("> $line")
            try {
                if (!device.command(line)) println("unknown command: $line")
            } catch (e: Exception) {
                println("error: ${e.message}")
                device.idle()
            }
            device.screen().forEach { println(it) }
        }
    }

    companion object {
        private val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")

        @JvmStatic
        fun main(args: Array<String>) {
            // The app's HTTP log is the phone's log, not the screen's.
            okHttpLog.level = Level.WARNING
            val backend = Backend(System.getenv("SAG_USERS") ?: "").start()
            System.setProperty("sag.api.url", backend.url)
            System.setProperty("sag.mqtt.uri", System.getenv("SAG_MQTT_URI") ?: "tcp://127.0.0.1:1883")
            val result = JUnitCore().run(Phone::class.java)
            result.failures.forEach { println("phone stopped: " + it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
