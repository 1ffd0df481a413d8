package com.data.appinspect.api

public enum class AppInspectMockMode {
    /** Answers the call locally; the server is never reached. */
    SHORT_CIRCUIT,

    /** Makes the real call, then replaces its response. */
    OVERRIDE,
}

public enum class AppInspectMockFailureType {
    NONE,
    IO_EXCEPTION,
    SOCKET_TIMEOUT,
}

/**
 * The defaults give a 200 answer with an empty body.
 */
public data class AppInspectMockResponse(
    public val statusCode: Int = 200,
    public val body: String = "",
    public val contentType: String = "",
    public val headers: List<AppInspectNameValue> = emptyList(),
)

/**
 * A mock for the calls it matches: [method] (blank for any, case ignored), a piece that the URL
 * must contain, query parameters that must all be present and a piece that the body text must
 * contain (blank for any).
 */
public data class AppInspectMockRule(
    public val ruleId: String,
    public val name: String = "",
    public val mode: AppInspectMockMode = AppInspectMockMode.SHORT_CIRCUIT,
    public val delayMillis: Long = 0L,
    public val failure: AppInspectMockFailureType = AppInspectMockFailureType.NONE,
    public val response: AppInspectMockResponse = AppInspectMockResponse(),
    public val method: String = "",
    public val urlContains: String = "",
    public val queryParameters: List<AppInspectNameValue> = emptyList(),
    public val bodyContains: String = "",
)

public data class AppInspectMockRuleSet(
    public val rules: List<AppInspectMockRule> = emptyList(),
) {
    /** Returns the first rule that matches the call, or null. */
    public fun resolve(
        method: String,
        url: String,
        queryParameters: List<AppInspectNameValue>,
        body: String?,
    ): AppInspectMockRule? {
        // The first match wins, so narrower rules must come before broader ones. A blank
        // urlContains matches every URL, and an empty query list matches any query. Query pairs
        // must equal name and value exactly. A null body never meets a non-blank bodyContains.
        return rules.firstOrNull { rule ->
            (rule.method.isBlank() || rule.method.equals(method, ignoreCase = true)) &&
                url.contains(rule.urlContains) &&
                queryParameters.containsAll(rule.queryParameters) &&
                (rule.bodyContains.isBlank() || body?.contains(rule.bodyContains) == true)
        }
    }
}
