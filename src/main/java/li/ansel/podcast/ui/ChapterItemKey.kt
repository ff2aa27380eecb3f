package li.ansel.podcast.ui

// ಸೂಚ್ಯಂಕ ಮತ್ತು ಆ ಸೂಚ್ಯಂಕದ ಐಟಂನಿಂದ key ಫಂಕ್ಷನ್ ಮೂಲಕ ಕೀ ಪಡೆಯುತ್ತದೆ.
class ChapterItemKey(private val key: (Int, Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    /**
     * Index outside items throws IndexOutOfBoundsException before key runs; key receives both
     * index and element.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
