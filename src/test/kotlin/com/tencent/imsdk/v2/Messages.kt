package com.tencent.imsdk.v2

/** A text message as a server that gives milliseconds would deliver it. */
fun textMessageAt(timestamp: Long, text: String): V2TIMMessage {
  val msg = V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT)
  msg.timestamp = timestamp
  msg.textElem = V2TIMTextElem(text)
  return msg
}
