/*
 * One shared AbstractColorBlobSerializer instance, built for the AbstractColor model.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.colors

import com.jetbrains.rd.ide.model.AbstractColor

val ColorModelSerializer = AbstractColorBlobSerializer(AbstractColor)
