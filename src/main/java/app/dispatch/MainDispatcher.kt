/*
 * Abstract dispatcher type joining BaseDispatcher with the coroutines Delay interface.
 */
package app.dispatch

import app.base.BaseDispatcher
import kotlinx.coroutines.Delay

abstract class MainDispatcher : BaseDispatcher(), Delay
