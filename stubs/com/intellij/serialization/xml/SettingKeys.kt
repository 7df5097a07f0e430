// Stand-in for the platform's setting key naming: a component property's key.
package com.intellij.serialization.xml

fun createSettingKey(componentName: String, propertyName: String): String = "$componentName.$propertyName"
