package com.st.dit.etnamodule.extensions

// Left-pads the hex string with zeros to a multiple of 4 digits, then groups it in blocks of 4
fun ByteArray.hexEncodedString(divider:String = "-"): String =
    joinToString(separator = "") { eachByte -> "%02X".format(eachByte) }.run {
        // Every byte gives two digits, so the padding adds 0 or 2 zeros. For example, 0A1B2C
        // becomes 000A-1B2C, and an empty array gives "".
        if(this.length%4!=0){ this.padStart(this.length+(4-(this.length%4)), '0') }else{ this }
    }
    .chunked(4)
    .joinToString(divider)
