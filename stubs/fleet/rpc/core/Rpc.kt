// Stand-in for the host editor's API: binary chunks of streamed output.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
