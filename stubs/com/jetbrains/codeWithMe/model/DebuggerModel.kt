// Stand-in for the generated debugger protocol model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.base.RdBindableBase

class DebuggerModel : RdBindableBase()
