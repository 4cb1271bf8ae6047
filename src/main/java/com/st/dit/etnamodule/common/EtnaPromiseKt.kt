package com.st.dit.etnamodule.common
