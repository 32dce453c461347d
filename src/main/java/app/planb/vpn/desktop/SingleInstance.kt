package app.planb.vpn.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

// ── Единственный экземпляр ───────────────────────────────────────────────────
//
// Блокировка файла app.lock держится, пока жива первая копия, а локальный порт из app.port —
// способ позвать её на передний план. Не вышло захватить замок — значит живая копия есть:
// просим её показаться и выходим.

object SingleInstance {

    // Маячок обновления: пока он моложе трёх минут, замок ждём до десяти секунд.
    private const val UPDATE = "updating.flag"

    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /** Счётчик просьб показать окно: растёт на единицу при каждой просьбе. */
    val raise: MutableIntState = mutableIntStateOf(0)

    fun show() {
        // Each request changes the value, so Compose sees a new state even when a request repeats.
        raise.intValue++
    }

    fun markUpdating() {
        runCatching { File(Core.dataDir, UPDATE).writeText("1") }
    }

    /** true — мы единственный экземпляр и продолжаем; false — уже запущено, нам здесь нечего делать. */
    fun acquire(): Boolean {
        val dataDir = Core.dataDir.apply { mkdirs() }
        val portFile = File(dataDir, "app.port")

        // Файл замка не открылся — работаем без защиты от второй копии.
        val channel = runCatching {
            RandomAccessFile(File(dataDir, "app.lock"), "rw").channel
        }.getOrElse { return true }
        var lock = runCatching { channel.tryLock() }.getOrNull()

        // Замок занят, а идёт обновление — даём прежней копии время его отпустить.
        val updateFlag = File(dataDir, UPDATE)
        // Only a flag younger than 180 000 ms (three minutes) triggers the wait, so one left by a
        // crashed update cannot delay every later start.
        if (lock == null && updateFlag.exists() && System.currentTimeMillis() - updateFlag.lastModified() < 180_000L) {
            // 40 tries of 250 ms each give the earlier copy up to ten seconds to release the lock.
            repeat(40) {
                if (lock == null) {
                    Thread.sleep(250)
                    lock = runCatching { channel.tryLock() }.getOrNull()
                }
            }
        }
        // The flag is consumed on every start, whether or not the lock was won, so it affects only
        // the next launch.
        updateFlag.delete()
        if (lock == null) {
            // The losing copy closes its channel, which leaves the holder's lock intact, and takes
            // no further part.
            runCatching { channel.close() }
            val sent = runCatching {
                // If the port file is missing, stale or not a number, the failure ends up in sent
                // = false and the copy still exits.
                val port = portFile.readText().trim().toInt()
                Socket().use { s ->
                    s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1500)
                    s.getOutputStream().write("show\n".toByteArray())
                }
            }.isSuccess
            Log.i(
                "второй экземпляр: уже запущен, " +
                    (if (sent) "попросил его показаться" else "достучаться не вышло") +
                    " — закрываюсь",
            )
            return false
        }
        // Keeping the channel and lock in fields holds the lock until the process ends.
        this.channel = channel
        this.lock = lock

        runCatching {
            // Port 0 lets the system choose a free port, and binding to loopback keeps the
            // listener off other hosts.
            val srv = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
            server = srv
            // The port is written only after the bind succeeds, so a later copy reads the port
            // that is actually open.
            portFile.writeText(srv.localPort.toString())
            Thread {
                while (!srv.isClosed) {
                    runCatching {
                        srv.accept().use { s ->
                            s.soTimeout = 2000
                            if (BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine() == "show") {
                                Log.i("повторный запуск — показываю окно")
                                show()
                            }
                        }
                    }
                }
            }.apply {
                // A daemon thread never keeps the process alive after the window closes.
                isDaemon = true
                name = "planb-single-instance"
                start()
            }
        }
        return true
    }
}
