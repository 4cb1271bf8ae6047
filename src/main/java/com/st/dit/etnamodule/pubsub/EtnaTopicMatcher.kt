/*
 * Matches a published topic against a subscription pattern by path prefix, with "*" matching
 * everything.
 */
package com.st.dit.etnamodule.pubsub

class EtnaTopicMatcher() {

    fun sanitize(topic: String): String {
        return "${topic.trim().trim('/')}/"
    }

    fun match(actualTopic: String, candidateTopic: String): Boolean {
        val sanitizedActual = sanitize(actualTopic)
        val sanitizedCandidate = sanitize(candidateTopic)
        // "a/b" against "a" gives "a/b/".startsWith("a/"), true; "ab" against "a" is false because
        // of the appended slash.
        return candidateTopic.equals("*", true) || sanitizedActual.startsWith(sanitizedCandidate)
    }
}
