/*
 * Holds the category, subcategory, optional location and advice map used to target an ad request.
 * target starts a mutable Builder from the two names, while update seeds one from an existing
 * value. Both run the caller's block on that builder and then pass it to from, which turns it into
 * an immutable AdTargeting.
 */
package com.obdaro.android.mln.ads.networks

import android.location.Location

data class AdTargeting(
  val categoryName: String,
  val subcategoryName: String,
  val location: Location? = null,
  val advice: Map<String, String> = emptyMap()
) {

  fun update(init: Builder.() -> Unit): AdTargeting = Companion.update(this, init)

  companion object {
    @JvmField
    val NONE = AdTargeting("NONE", "NONE")

    @JvmStatic
    fun from(builder: Builder) : AdTargeting {
      return AdTargeting(
        categoryName = builder.categoryName,
        subcategoryName = builder.subcategoryName,
        location = builder.location,
        advice = LinkedHashMap(builder.advice)
      )
    }

    fun target(
      categoryName: String,
      subcategoryName: String,
      init: Builder.() -> Unit
    ): AdTargeting {
      val builder = Builder(categoryName = categoryName, subcategoryName = subcategoryName)
      init(builder)
      return from(builder)
    }

    fun update(adTargeting: AdTargeting, init: Builder.() -> Unit): AdTargeting {
      val builder = Builder(
        categoryName = adTargeting.categoryName,
        subcategoryName = adTargeting.subcategoryName,
        location = adTargeting.location,
        advice = adTargeting.advice.toMutableMap()
      )
      init(builder)
      return from(builder)
    }
  }

  data class Builder(
    var categoryName: String,
    var subcategoryName: String,
    var location: Location? = null,
    val advice : MutableMap<String, String> = mutableMapOf()
  )
}
