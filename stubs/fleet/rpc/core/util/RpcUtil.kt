// Stand-in for the host editor's API: mapping a channel.
package fleet.rpc.core.util

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T, R> ReceiveChannel<T>.map(transform: (T) -> R): ReceiveChannel<R> =
  GlobalScope.produce(Dispatchers.Unconfined) { for (item in this@map) send(transform(item)) }
