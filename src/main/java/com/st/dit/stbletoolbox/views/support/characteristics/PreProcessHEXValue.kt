package com.st.dit.stbletoolbox.views.support.characteristics

class PreProcessHEXValue {
    companion object {
        // Joins the space-separated groups, left-padding odd-length ones with a '0'
        fun process(parsedValue: String) =
            parsedValue.split(" ").joinToString(separator = "") {
                // Each group becomes a whole number of bytes, e.g. "1 23 f" gives "01230f".
                if (it.length%2 == 0) it else "0$it"
            }

    }
}
