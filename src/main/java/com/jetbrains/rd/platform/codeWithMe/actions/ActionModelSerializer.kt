/*
 * Holds one shared serializer built over the ActionRegistrationModel object.
 */
package com.jetbrains.rd.platform.codeWithMe.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel

val ActionModelSerializer = ActionRegistrationModelSerializer(ActionRegistrationModel)
