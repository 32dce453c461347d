package app.planb.vpn.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

/**
 * Иконка в трее в три тона: включено — зелёный, подключение — жёлтый, иначе — серый.
 * Рисуется кодом: кольцо и точка в центре.
 */
class TrayIcon(state: String) : Painter() {

    /**
     * Any state not listed, including an unknown string, is drawn grey.
     */
    private val color = when (state) {
        "on" -> Color(0xFF22C55E)
        "connecting", "reconnecting" -> Color(0xFFF59E0B)
        else -> Color(0xFF9CA3AF)
    }

    override val intrinsicSize = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        // Stroke is centred on the path: an outer edge of 0.8r plus half of 0.2r gives 0.9r, which
        // stays inside the bounds.
        val r = size.minDimension / 2f
        drawCircle(color, radius = r * 0.8f, style = Stroke(width = r * 0.2f))
        drawCircle(color, radius = r * 0.36f)
    }
}
