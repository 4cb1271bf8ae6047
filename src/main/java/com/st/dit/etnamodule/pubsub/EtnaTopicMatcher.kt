package com.st.dit.etnamodule.pubsub

class EtnaTopicMatcher() {

    fun sanitize(topic: String): String {
        // Example: " /a/b/ " becomes "a/b/". The trailing slash stops "a/bc" from matching "a/b".
        return "${topic.trim().trim('/')}/"
    }

    fun match(actualTopic: String, candidateTopic: String): Boolean {
        val actualChunks = sanitize(actualTopic)
        val matchChunks = sanitize(candidateTopic)
        return candidateTopic.equals("*", true) || actualChunks.startsWith(matchChunks)
    }
}
