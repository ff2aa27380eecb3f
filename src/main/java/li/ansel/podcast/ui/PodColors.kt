package li.ansel.podcast.ui

import androidx.compose.ui.graphics.Color

/** 一組調色盤。 */
data class PodColors(
    // 頁面 / 容器
    val paper: Color,    // 頁面底色
    val surface: Color,  // 列表 / 播放器底板
    val raise: Color,    // 浮起的內容區
    val line: Color,     // 最淡的分隔 / 內框邊
    val line2: Color,    // 一般分隔線、框
    // 文字
    val ink: Color,      // 主體文字
    val ink2: Color,     // 次要
    val ink3: Color,     // 輔助
    // 強調
    val accent: Color,       // 強調色
    val accentInk: Color,    // 實底按鈕上的字
    val accentSoft: Color,   // 強調色的淡底
    // 狀態
    val seal: Color,   // 已讀 / 完成
    val ok: Color,     // 成功
    val ask: Color,    // 警示
    // 雙引號圖示深淺
    val guil: Color,
    // 底板 / 陰影
    val scrim: Color,   // 暗幕
    val shadow: Color,
    // 暗色模式旗標
    val dark: Boolean
) {
    /** 淡底:沿用警示色,只降不透明度。 */
    val banner: Color get() = ask.copy(alpha = 0.12f)
}
