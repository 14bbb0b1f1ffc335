// Stand-in for the host editor's API: transactions over the entity store, and workers whose body runs
// while their entity lives.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Transaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

interface WorkerEntity : LegacyEntity {
  var name: String
  var priority: Boolean
  var body: suspend CoroutineScope.() -> Unit
}

val kernelScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
private val lock = Mutex()

suspend fun <T> change(block: ChangeScope.() -> T): T = lock.withLock {
  val transaction = Transaction()
  val result = transaction.block()
  transaction.deleted.forEach { Db.disposers.remove(it.eid)?.forEach { dispose -> dispose() } }
  transaction.created.filterIsInstance<WorkerEntity>().filter { Db.entities.containsKey(it.eid) }.forEach { worker ->
    val job = kernelScope.launch { worker.body(this) }
    Db.disposers.getOrPut(worker.eid) { CopyOnWriteArrayList() } += { job.cancel() }
  }
  Db.version.value++
  result
}

fun <T : Entity> ChangeScope.newShared(entityClass: KClass<T>, init: T.() -> Unit): T = new(entityClass, init)

inline fun <reified T : Entity> ChangeScope.newShared(noinline init: T.() -> Unit): T = newShared(T::class, init)
