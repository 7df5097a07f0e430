// Stand-in for the rd platform's marker of permission level enums.
package com.jetbrains.rd.actions

interface AccessLevelMarker
