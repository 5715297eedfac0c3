/*
 * Names the three spacing layouts that DefaultDecoration applies to list items.
 */
package com.ralterix.android.wmoney.views.divider

enum class DividerOrientation { HORIZONTAL, VERTICAL, GRID }
