/*
 * Declares an empty class with no properties or functions of its own.
 */
package com.am.svg

class SvgSignFullNameElementKt
