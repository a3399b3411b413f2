/*
 * Stand-in for the native mail core that the Kotlin bindings in src/main/java call through JNA.
 * The real core can't be had here; this one keeps a small store in memory, read from a
 * tab-separated text file, and does the work the bindings ask of it on that store.
 * The wire format is the bindings' own: see the README.
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FFI(name) ffi_proton_mail_uniffi_##name
#define FN(name) uniffi_proton_mail_uniffi_fn_##name

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

RustBuffer FFI(rustbuffer_alloc)(uint64_t size, RustCallStatus *status) {
    RustBuffer b = { size, 0, calloc(size ? size : 1, 1) };
    return b;
}

void FFI(rustbuffer_free)(RustBuffer b, RustCallStatus *status) { free(b.data); }

/* The callback table the bindings register once, at load. */
typedef struct { void (*on_updated)(uint64_t handle); void (*free)(uint64_t handle); } CallbackTable;
static const CallbackTable *callbacks;

void FN(init_callback_vtable_mailboxlivequeryupdatedcallback)(const CallbackTable *table) { callbacks = table; }
