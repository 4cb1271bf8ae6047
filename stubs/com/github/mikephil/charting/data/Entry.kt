// Stand-in for MPAndroidChart's Entry: one point of a data set.
package com.github.mikephil.charting.data

class Entry(var x: Float, val y: Float)
