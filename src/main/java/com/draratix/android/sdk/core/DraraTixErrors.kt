/*
 * Defines three SDK error kinds, each overriding toString to give a readable label such as "No
 * Fill".
 */
package com.draratix.android.sdk.core

import androidx.annotation.Keep

@Keep
enum class DraraTixErrors {
  NO_FILL {
    override fun toString(): String {
      return "No Fill"
    }
  },
  DISPLAY_ERROR {
    override fun toString(): String {
      return "Display Error"
    }
  },
  PLACEMENT_DOES_NOT_EXIST {
    override fun toString(): String {
      return "Placement Does Not Exist"
    }
  }
}
