/*
 * Checks that the rule set returns the first rule whose method, URL piece, query parameters and
 * body piece all match, and null when none does.
 */
package com.data.appinspect.api

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AppInspectMockRuleSetTest {
    private val ruleSet = AppInspectMockRuleSet(
        listOf(
            AppInspectMockRule(ruleId = "vip-order", method = "post", urlContains = "/orders", bodyContains = "\"vip\""),
            AppInspectMockRule(ruleId = "second-page", urlContains = "/orders", queryParameters = listOf(AppInspectNameValue("page", "2"))),
        ),
    )

    private fun resolve(method: String, url: String, query: List<AppInspectNameValue> = emptyList(), body: String? = null) =
        ruleSet.resolve(method = method, url = url, queryParameters = query, body = body)?.ruleId

    @Test
    fun `the first rule whose method, URL, query and body all match is chosen`() {
        val page2 = listOf(AppInspectNameValue("page", "2"), AppInspectNameValue("size", "5"))

        // vip-order wins because it comes first. The same call as GET fails it on method and falls
        // to second-page, since page=2 is among the passed parameters.
        assertEquals("vip-order", resolve("POST", "http://127.0.0.1/orders?page=2&size=5", page2, """{"vip":true}"""))
        assertEquals("second-page", resolve("GET", "http://127.0.0.1/orders?page=2&size=5", page2, """{"vip":true}"""))
        // A null or non-vip body fails vip-order, and with no query parameters second-page fails
        // too.
        assertNull(resolve("POST", "http://127.0.0.1/orders", body = null))
        assertNull(resolve("POST", "http://127.0.0.1/orders", body = """{"regular":true}"""))
        // page=3 lacks the required page=2 pair, and /users contains neither URL piece.
        assertNull(resolve("GET", "http://127.0.0.1/orders?page=3", listOf(AppInspectNameValue("page", "3"))))
        assertNull(resolve("GET", "http://127.0.0.1/users?page=2", listOf(AppInspectNameValue("page", "2"))))
    }
}
