package org.ralrivik.app

class LagetWidget : BaseWidget()
