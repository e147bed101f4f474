package org.ralrivik.app

class RouteWidget : BaseWidget()
