/*
 * Error that an EtnaPromise rejects with when its timeout expires while Pending.
 */
package com.st.dit.etnamodule.common

class EtnaPromiseTimeoutException: java.lang.Exception("Promise in timeout") {

}
