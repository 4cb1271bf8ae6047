package com.st.dit.etnablemodule.extensions

/**
 * Append if \'condition\' is not matched, otherwise call \'updateFunction\'.
 *
 * @param element Element to add
 * @param condition Condition to check
 * @param updateFunction Function to handle the appending/update / Parameters: [original element], [received element]
 */
fun <T> ArrayList<T>.appendOrUpdate(element: T, condition: (T)->Boolean, updateFunction:( T, T ) -> Unit ){
    // filter builds a separate list, so updateFunction runs on a snapshot of the matches. Every
    // matching element is updated, not only the first.
    val result = this.filter { condition(it) }

    var updateCount = 0
    result.forEach {
        updateFunction(it, element)
        updateCount++
    }

    // The element is appended only when nothing matched, so an existing match is never duplicated.
    if(updateCount == 0) this.add(element)
}

/**
 * Append if \'condition\' is not matched, otherwise replace the first matching element.
 *
 * @param element Element to add
 * @param condition Condition to check
 * @return Result of removal of old element if present, null otherwise
 */
fun <T> ArrayList<T>.appendOrReplace(element: T, condition: (T)->Boolean): T? {
    // With no match, the element is appended at the end and null is returned.
    val index = this.firstIndex(condition) ?: run { this.add(element); return null }
    val currentElement = this[index]
    currentElement?.let { this.remove(it) }
    // Re-inserting at the same index keeps the replacement where the old element was.
    this.add(index, element)
    return currentElement
}

/**
 * Soft search the index of the element that matches the condition
 * @param condition Condition to check
 * @return Index where the element is present, null othwise
 */
fun <T> ArrayList<T>.firstIndex( condition:(T) -> Boolean ):Int?{
    // Linear scan that stops at the first match. An empty list gives null.
    for ((i, c) in this.withIndex()) {
        if (condition(c)) return i
    }
    return null
}
