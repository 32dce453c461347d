package app.planb.vpn.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Rotating wireframe-dot globe with connection paths.
 *
 * The "earth" is a fixed cloud of points (loaded once from a land mask
 * resource), so continents stay put while the sphere spins — we only rotate
 * each point when projecting it. While live, an arc is drawn between two beacon
 * cities that rides up over the curve.
 */
private data class Dot(val x: Float, val y: Float, val z: Float)

// Beacon cities (lat, lon) used as endpoints of the hops.
private val PLACES = listOf(
    55.75 to 37.62, 51.51 to -0.13, 52.52 to 13.40, 40.71 to -74.01, 37.77 to -122.42,
    -23.55 to -46.63, 6.52 to 3.38, -33.92 to 18.42, 25.20 to 55.27, 19.08 to 72.88,
    1.35 to 103.82, 35.68 to 139.69, -33.87 to 151.21, 41.01 to 28.98,
)

private fun unitVector(latDeg: Double, lonDeg: Double): Triple<Double, Double, Double> {
    val la = Math.toRadians(latDeg)
    val lo = Math.toRadians(lonDeg)
    /**
     * Lat 0, lon 0 maps to +z, which faces the viewer before rotation; +y is north.
     */
    return Triple(cos(la) * sin(lo), sin(la), cos(la) * cos(lo))
}

@Composable
fun Globe(
    modifier: Modifier = Modifier,
    tint: Color,
    live: Boolean = true,
) {
    // Load the pre-built land mask once.
    val dots = remember {
        val bytes = Thread.currentThread().contextClassLoader
            .getResourceAsStream("globe.bin")!!.use { it.readBytes() }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The file is a little-endian Int count, then for each point two Shorts holding lat and
        // lon in hundredths of a degree.
        val n = buf.int
        Array(n) {
            val lat = buf.short / 100.0
            val lon = buf.short / 100.0
            val (x, y, z) = unitVector(lat, lon)
            Dot(x.toFloat(), y.toFloat(), z.toFloat())
        }
    }

    // Time in seconds, advanced every frame — drives rotation and the arc.
    val time = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        var start = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (start == 0L) start = nanos
                // Time is measured from the first frame rather than from zero, so the arc and
                // rotation start at their initial phase whenever the globe first composes.
                time.floatValue = ((nanos - start) / 1e9).toFloat()
            }
        }
    }

    // Random-but-stable list of hops for the connected arc.
    val hops = remember {
        // A fixed seed makes the hop sequence the same on every run; the loop below guarantees a
        // hop never starts and ends at the same city.
        val rnd = Random(11)
        List(40) {
            val a = rnd.nextInt(PLACES.size)
            var b = rnd.nextInt(PLACES.size)
            while (b == a) b = rnd.nextInt(PLACES.size)
            a to b
        }
    }

    // Connection state sets the spin speed.
    val rotSpeed = if (live) 0.055 else 0.012          // rad/s
    val tilt = Math.toRadians(16.0)

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val side = min(w, h)
        val radius = side * 0.46f
        val cx = w / 2f
        val cy = h / 2f
        val rot = time.floatValue * rotSpeed
        val cosT = cos(tilt).toFloat(); val sinT = sin(tilt).toFloat()
        val cosR = cos(rot).toFloat();  val sinR = sin(rot).toFloat()

        // Project a sphere point (unit xyz) → screen x/y + "facing" depth z.
        fun project(x: Float, y: Float, z: Float): Triple<Float, Float, Float> {
            val x1 = x * cosR + z * sinR              // y-axis rotation
            val z1 = -x * sinR + z * cosR
            // Tilt is applied after spin, so the globe turns about its own axis and the axis stays
            // leaning toward the viewer.
            val y2 = y * cosT - z1 * sinT             // x-axis tilt
            val z2 = y * sinT + z1 * cosT
            return Triple(cx + x1 * radius, cy - y2 * radius, z2)
        }

        val amp = if (live) 1f else 0.6f

        // Globe body: faint radial shading + rim so it reads as a sphere.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    tint.copy(alpha = 0.05f * amp),
                    tint.copy(alpha = 0.11f * amp),
                ),
                center = Offset(cx - radius * 0.25f, cy - radius * 0.30f),
                radius = radius * 1.10f,
            ),
            radius = radius, center = Offset(cx, cy),
        )
        drawCircle(
            color = tint.copy(alpha = 0.10f * amp),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = max(1f, side / 400f)),
        )

        // Land mask, depth-bucketed by facing so size + brightness pop front vs back.
        val buckets = 6
        val nearPts = Array(buckets) { ArrayList<Offset>(dots.size / buckets + 64) }
        for (d in dots) {
            val (sx, sy, sz) = project(d.x, d.y, d.z)
            // Dots near or past the limb are dropped so the rim is not crowded and the back
            // hemisphere stays hidden.
            if (sz <= 0.12f) continue
            // Facing depth 0.12..1.0 is mapped onto 6 buckets, e.g. sz = 0.56 gives bucket 3; the
            // min keeps sz = 1.0 out of bucket 6.
            val b = min(buckets - 1, ((sz - 0.12f) / 0.88f * buckets).toInt())
            nearPts[b].add(Offset(sx, sy))
        }
        for (b in 0 until buckets) {
            val t = (b + 0.5f) / buckets
            val depth = t * t * (3 - 2 * t)           // smoothstep of depth scales alpha
            val alpha = (0.10f + 0.75f * depth) * (if (live) 1f else 0.55f)
            drawPoints(
                points = nearPts[b],
                pointMode = PointMode.Points,
                color = tint.copy(alpha = alpha),
                strokeWidth = side / 420f * (0.8f + 0.8f * t),
                cap = StrokeCap.Round,
            )
        }

        if (!live) return@Canvas

        // Connected: animate a branded arc between the current hop, riding up.
        val cycle = 2.6f                                // seconds per hop
        // Hop index wraps with modulo, so after 40 hops × 2.6 s = 104 s the same sequence repeats
        // from the first hop.
        val idx = (time.floatValue / cycle).toInt() % hops.size
        val k = (time.floatValue % cycle) / cycle       // 0..1 within this hop
        val (a, b) = hops[idx]
        val aPlace = PLACES[a]; val bPlace = PLACES[b]
        val av = unitVector(aPlace.first, aPlace.second)
        val bv = unitVector(bPlace.first, bPlace.second)
        // Clamped because rounding can push the dot product of two unit vectors just past ±1,
        // where acos returns NaN.
        val dot = (av.first * bv.first + av.second * bv.second + av.third * bv.third)
            .coerceIn(-1.0, 1.0)
        val omega = acos(dot)
        // Longer hops bulge higher: a quarter-circle hop (omega = π/2) lifts the midpoint to 1.21
        // radii, an antipodal one to 1.26.
        val bulge = 0.16 + 0.10 * (omega / Math.PI)

        val tail = 0.34f
        // The head reaches the destination at k ≈ 0.74 and holds there; the tail keeps trailing by
        // 0.34 of the arc until then, so the visible segment is never longer than that.
        val head = (k * 1.35f).coerceAtMost(1f)         // draw phase, then hold
        val tailT = (head - tail).coerceAtLeast(0f)
        // Full opacity until 78% of the cycle, then a linear fade to zero at the cycle's end, e.g.
        // k = 0.89 gives fade 0.5.
        val fade = if (k < 0.78f) 1f else (1f - (k - 0.78f) / 0.22f)

        // Slerp along the big circle, lifting the middle into the sky.
        fun arcPoint(t: Float): Triple<Float, Float, Float> {
            val s = sin(omega)
            // When the two cities are (nearly) the same or antipodal, sin(omega) is near zero and
            // the slerp weights would divide by it, so a plain linear blend is used; the length
            // normalisation below then puts the point back on the sphere.
            val wa = if (s < 1e-6) 1.0 - t else sin((1 - t) * omega) / s
            val wb = if (s < 1e-6) t.toDouble() else sin(t * omega) / s
            var x = av.first * wa + bv.first * wb
            var y = av.second * wa + bv.second * wb
            var z = av.third * wa + bv.third * wb
            val len = sqrt(x * x + y * y + z * z)
            val r = 1.0 + bulge * sin(t * Math.PI)
            x = x / len * r; y = y / len * r; z = z / len * r
            return project(x.toFloat(), y.toFloat(), z.toFloat())
        }

        val arcPath = Path()
        val steps = 96
        var started = false
        var lastScreen: Offset? = null
        for (s in 0..steps) {
            val t = tailT + (head - tailT) * s / steps
            val (sx, sy, sz) = arcPoint(t)
            // Points behind the globe break the path, so the next visible point starts a new
            // subpath instead of drawing a line across the front.
            if (sz <= -0.05f) { started = false; continue }   // back of globe — gap
            if (!started) { arcPath.moveTo(sx, sy); started = true } else arcPath.lineTo(sx, sy)
            // The head marker is only set when the final sample is visible; if the head is behind
            // the globe, no marker is drawn.
            if (s == steps) lastScreen = Offset(sx, sy)
        }
        drawPath(
            path = arcPath,
            color = tint.copy(alpha = 0.85f * fade),
            style = Stroke(width = side / 190f, cap = StrokeCap.Round),
        )
        lastScreen?.let { headPt ->
            drawCircle(
                color = tint.copy(alpha = 0.22f * fade), radius = side / 42f, center = headPt,
            )
            drawCircle(color = tint.copy(alpha = fade), radius = side / 130f, center = headPt)
        }

        // Origin pin.
        val (ox, oy, oz) = project(av.first.toFloat(), av.second.toFloat(), av.third.toFloat())
        // The origin pin is only drawn while its city faces the viewer.
        if (oz > 0f) drawCircle(
            color = tint.copy(alpha = 0.55f * fade), radius = side / 170f, center = Offset(ox, oy),
        )
    }
}
