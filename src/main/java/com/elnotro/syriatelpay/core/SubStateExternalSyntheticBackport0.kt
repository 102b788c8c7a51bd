/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.elnotro.syriatelpay.core

class `SubState$$ExternalSyntheticBackport0`
