/*
 * Has no members of its own; all its behaviour comes from AbsAidlService.
 */
package com.cylerex.aidl.impl

class HiService : AbsAidlService()
