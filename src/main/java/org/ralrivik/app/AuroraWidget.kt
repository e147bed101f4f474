/*
 * App widget that takes all of its update and enable behaviour from BaseWidget.
 */
package org.ralrivik.app

class AuroraWidget : BaseWidget()
