package org.ralrivik.app

class RpgWidget : BaseWidget()
