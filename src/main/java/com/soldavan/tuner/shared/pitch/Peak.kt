/*
 * Holds four parallel peak lists; magSum and magPlus both recompute the sum of mag on each call.
 */
package com.soldavan.tuner.shared.pitch

// 定义类别结构用于存储特征
data class Peak(
    val idx: MutableList<Int> = mutableListOf(),
    val k: MutableList<Int> = mutableListOf(),
    val freq: MutableList<Double> = mutableListOf(),
    val mag: MutableList<Double> = mutableListOf()
) {
    val magSum: Double
        get() = mag.sum()
    fun magPlus(): Double {
        return mag.sum()
    }
}
