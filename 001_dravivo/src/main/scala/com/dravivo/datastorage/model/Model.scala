package com.dravivo.datastorage.model

class Model

object Model {
  val IdAttributeName: String = "ID"
}
