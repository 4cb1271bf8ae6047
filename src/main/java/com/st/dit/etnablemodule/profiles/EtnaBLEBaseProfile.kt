/*
 * Empty abstract base that concrete profiles extend to implement EtnaBLEProfile.
 */
package com.st.dit.etnablemodule.profiles

abstract class EtnaBLEBaseProfile : EtnaBLEProfile {

}
