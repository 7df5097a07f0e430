/*
 * One shared IconModelBlobSerializer instance, built for the IconModel model.
 */
package com.jetbrains.rd.platform.codeWithMe.ui.icons

import com.jetbrains.rd.ide.model.IconModel

val IconModelSerializer = IconModelBlobSerializer(IconModel)
