package app.base

import kotlinx.coroutines.MainCoroutineDispatcher

/** Root of the program's main-thread dispatchers. */
abstract class BaseDispatcher : MainCoroutineDispatcher()
