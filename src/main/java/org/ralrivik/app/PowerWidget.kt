package org.ralrivik.app

class PowerWidget : BaseWidget()
