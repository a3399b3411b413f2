/*
 * Stand-in for the native mail core that the Kotlin bindings in src/main/java call through JNA.
 * The real core can't be had here; this one keeps a small store in memory, read from a
 * tab-separated text file, and does the work the bindings ask of it on that store.
 */
#include <ctype.h>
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

/* Writing a buffer: integers big-endian at their width, a string as an i32 length and its UTF-8. */
static void put(RustBuffer *b, const void *bytes, uint64_t n) {
    if (b->len + n > b->capacity) b->data = realloc(b->data, b->capacity = 2 * (b->len + n));
    memcpy(b->data + b->len, bytes, n);
    b->len += n;
}

static void put_int(RustBuffer *b, uint64_t value, int width) {
    while (width--) put(b, &(uint8_t){ value >> 8 * width }, 1);
}

static void put_str(RustBuffer *b, const char *s) {
    put_int(b, strlen(s), 4);
    put(b, s, strlen(s));
}

static uint64_t get_int(uint8_t **at, int width) {
    uint64_t value = 0;
    while (width--) value = value << 8 | *(*at)++;
    return value;
}

/* A top-level string argument: its UTF-8 bytes alone. The buffer is consumed. */
static char *take_str(RustBuffer b) {
    char *s = calloc(b.len + 1, 1);
    memcpy(s, b.data, b.len);
    free(b.data);
    return s;
}

/* An error: the i32 tag of the MailboxException variant, then its message. */
static void fail(RustCallStatus *status, int tag, const char *format, ...) {
    char message[256];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    RustBuffer b = { 0 };
    put_int(&b, tag, 4);
    put_str(&b, message);
    status->code = 1;
    status->error_buf = b;
}

/* The store: labels and conversations, as the store file gives them. */
typedef struct { uint64_t id; char remote[64], name[64]; } Label;
typedef struct {
    uint64_t id, time, labels[16];
    int nlabels, unread, starred, deleted;
    char remote[64], subject[256], sender[128], address[128];
} Conversation;
typedef struct Query Query;
typedef struct { int refs, nlabels, nconversations; Label labels[64]; Conversation conversations[256]; Query *queries; } Session;
typedef struct { int refs; Session *session; uint64_t label; } Mailbox;
struct Query { int refs; Mailbox *mailbox; int64_t limit; uint64_t callback; Query *next; };

/* Every object starts with its reference count; each pointer the bindings pass holds one. */
static void *retain(void *object) {
    __atomic_add_fetch((int *)object, 1, __ATOMIC_SEQ_CST);
    return object;
}

static int release(void *object) { return __atomic_sub_fetch((int *)object, 1, __ATOMIC_SEQ_CST) == 0; }

static void release_session(Session *s) {
    if (release(s)) free(s);
}

static void release_mailbox(Mailbox *m) {
    if (!release(m)) return;
    release_session(m->session);
    free(m);
}

static void release_query(Query *q) {
    if (!release(q)) return;
    Query **at = &q->mailbox->session->queries;
    while (*at != q) at = &(*at)->next;
    *at = q->next;
    callbacks->free(q->callback);
    release_mailbox(q->mailbox);
    free(q);
}

void *FN(clone_mailusersession)(void *s, RustCallStatus *status) { return retain(s); }
void FN(free_mailusersession)(Session *s, RustCallStatus *status) { release_session(s); }
void *FN(clone_mailbox)(void *m, RustCallStatus *status) { return retain(m); }
void FN(free_mailbox)(Mailbox *m, RustCallStatus *status) { release_mailbox(m); }
void *FN(clone_mailboxconversationlivequery)(void *q, RustCallStatus *status) { return retain(q); }
void FN(free_mailboxconversationlivequery)(Query *q, RustCallStatus *status) { release_query(q); }

/*
 * The stand-in's sign-in: a session over the store in the file at `path`, or NULL when it can't be
 * read. Lines, fields split by tabs (others are skipped):
 *   label <local id> <remote id> <name>
 *   conversation <id> <remote id> <time> <subject> <sender name> <sender address> <label ids, by commas> <unread 0/1> <starred 0/1>
 */
Session *standin_sign_in(const char *path) {
    FILE *file = fopen(path, "r");
    if (!file) return NULL;
    Session *s = calloc(1, sizeof *s);
    s->refs = 1;
    char line[1024], labels[256];
    while (fgets(line, sizeof line, file)) {
        Label *l = &s->labels[s->nlabels];
        Conversation *c = &s->conversations[s->nconversations];
        if (s->nlabels < 64 && sscanf(line, "label\t%lu\t%63[^\t]\t%63[^\t\n]", &l->id, l->remote, l->name) == 3) {
            s->nlabels++;
        } else if (s->nconversations < 256
                   && sscanf(line, "conversation\t%lu\t%63[^\t]\t%lu\t%255[^\t]\t%127[^\t]\t%127[^\t]\t%255[^\t]\t%d\t%d", &c->id,
                             c->remote, &c->time, c->subject, c->sender, c->address, labels, &c->unread, &c->starred) == 9) {
            for (char *id = strtok(labels, ","); id && c->nlabels < 16; id = strtok(NULL, ",")) c->labels[c->nlabels++] = strtoull(id, NULL, 10);
            s->nconversations++;
        }
    }
    fclose(file);
    return s;
}

/* The label with this local id, or, when `text` is given, with that remote id (or name). */
static Label *find_label(Session *s, uint64_t id, const char *text, int by_name) {
    for (int i = 0; i < s->nlabels; i++) {
        Label *l = &s->labels[i];
        if (text ? !strcmp(by_name ? l->name : l->remote, text) : l->id == id) return l;
    }
    return NULL;
}

static Conversation *find_conversation(Session *s, uint64_t id) {
    for (int i = 0; i < s->nconversations; i++)
        if (s->conversations[i].id == id) return &s->conversations[i];
    return NULL;
}

static int has_label(Conversation *c, uint64_t label) {
    for (int i = 0; i < c->nlabels; i++)
        if (c->labels[i] == label) return 1;
    return 0;
}

/* Futures: the work is done when the future is made, so a poll answers ready (0) at once. */
typedef struct { void *pointer; RustBuffer buffer; RustCallStatus status; } Future;

static uint64_t ready(void *pointer, RustBuffer buffer, RustCallStatus status) {
    Future *f = malloc(sizeof *f);
    *f = (Future){ pointer, buffer, status };
    return (uintptr_t)f;
}

typedef void (*Continuation)(uint64_t data, int8_t poll);
void FFI(rust_future_poll_pointer)(uint64_t f, Continuation resume, uint64_t data) { resume(data, 0); }
void FFI(rust_future_poll_rust_buffer)(uint64_t f, Continuation resume, uint64_t data) { resume(data, 0); }
void FFI(rust_future_free_pointer)(uint64_t f) { free((Future *)(uintptr_t)f); }
void FFI(rust_future_free_rust_buffer)(uint64_t f) { free((Future *)(uintptr_t)f); }

void *FFI(rust_future_complete_pointer)(uint64_t f, RustCallStatus *status) {
    *status = ((Future *)(uintptr_t)f)->status;
    return ((Future *)(uintptr_t)f)->pointer;
}

RustBuffer FFI(rust_future_complete_rust_buffer)(uint64_t f, RustCallStatus *status) {
    *status = ((Future *)(uintptr_t)f)->status;
    return ((Future *)(uintptr_t)f)->buffer;
}

/* A mailbox holds the session reference it is given; without the label, that reference is dropped. */
static uint64_t open_mailbox(Session *s, Label *l, int tag, const char *what) {
    RustCallStatus status = { 0 };
    Mailbox *m = NULL;
    if (l) {
        m = malloc(sizeof *m);
        *m = (Mailbox){ 1, s, l->id };
    } else {
        fail(&status, tag, "label %s not found", what);
        release_session(s);
    }
    return ready(m, (RustBuffer){ 0 }, status);
}

uint64_t FN(constructor_mailbox_inbox)(Session *s) { return open_mailbox(s, find_label(s, 0, "Inbox", 1), 1, "Inbox"); }

uint64_t FN(constructor_mailbox_with_local_id)(Session *s, uint64_t id) {
    char what[24];
    snprintf(what, sizeof what, "%lu", id);
    return open_mailbox(s, find_label(s, id, NULL, 0), 1, what);
}

uint64_t FN(constructor_mailbox_with_remote_id)(Session *s, RustBuffer id) {
    char *remote = take_str(id);
    uint64_t f = open_mailbox(s, find_label(s, 0, remote, 0), 2, remote);
    free(remote);
    return f;
}

/* The sender's initial and a colour derived from the sender's address. */
static uint32_t avatar(Conversation *c, char initial[8]) {
    const char *from = *c->sender ? c->sender : c->address;
    int n = 1;
    while (n < 4 && (from[n] & 0xC0) == 0x80) n++;
    memcpy(initial, from, n);
    initial[n] = 0;
    initial[0] = toupper((unsigned char)initial[0]);
    uint32_t hash = 2166136261u;
    for (const char *p = c->address; *p; p++) hash = (hash ^ tolower((unsigned char)*p)) * 16777619u;
    return (hash & 0x7f7f7f) + 0x303030;
}

/* One LocalConversation, its fields in the bindings' order. */
static void put_conversation(RustBuffer *b, Session *s, Conversation *c) {
    char initial[8], color[8];
    snprintf(color, sizeof color, "#%06x", avatar(c, initial));
    put_int(b, c->id, 8);
    put_int(b, 1, 1), put_str(b, c->remote);
    put_int(b, c->time, 8);
    put_str(b, c->subject);
    put_int(b, 1, 4), put_str(b, c->address), put_str(b, c->sender);
    put_int(b, 0, 4);
    put_int(b, 1, 8), put_int(b, 1, 8), put_int(b, c->unread, 8);
    for (int i = 0; i < 4; i++) put_int(b, 0, 8); /* attachments, expiration and snooze time, size */
    put_int(b, c->time, 8);
    put_int(b, 1, 1), put_int(b, c->nlabels, 4);
    for (int i = 0; i < c->nlabels; i++) {
        Label *l = find_label(s, c->labels[i], NULL, 0);
        put_int(b, c->labels[i], 8), put_str(b, l ? l->name : "");
    }
    put_int(b, c->starred, 1);
    put_int(b, 0, 1);
    put_str(b, initial), put_str(b, color);
}

static int newest_first(const void *a, const void *b) {
    uint64_t x = (*(Conversation **)a)->time, y = (*(Conversation **)b)->time;
    return (x < y) - (x > y);
}

/* A live query keeps the mailbox reference it is given, and the callback handle until it is freed. */
Query *FN(method_mailbox_new_conversation_live_query)(Mailbox *m, int64_t limit, uint64_t callback, RustCallStatus *status) {
    Query *q = malloc(sizeof *q);
    *q = (Query){ 1, m, limit, callback, m->session->queries };
    return m->session->queries = q;
}

RustBuffer FN(method_mailboxconversationlivequery_value)(Query *q, RustCallStatus *status) {
    Session *s = q->mailbox->session;
    Conversation *list[256];
    int n = 0;
    for (int i = 0; i < s->nconversations; i++)
        if (has_label(&s->conversations[i], q->mailbox->label)) list[n++] = &s->conversations[i];
    qsort(list, n, sizeof *list, newest_first);
    if (q->limit >= 0 && n > q->limit) n = q->limit;
    RustBuffer b = { 0 };
    put_int(&b, n, 4);
    for (int i = 0; i < n; i++) put_conversation(&b, s, list[i]);
    release_query(q);
    return b;
}

/* After every change to a session's store, each of its open queries calls its callback. */
static void notify(Session *s) {
    for (Query *q = s->queries, *next; q; q = next) {
        next = q->next;
        callbacks->on_updated(q->callback);
    }
}

typedef void (*Action)(Conversation *c, uint64_t value, Mailbox *m);
static void set_unread(Conversation *c, uint64_t value, Mailbox *m) { c->unread = value; }
static void set_starred(Conversation *c, uint64_t value, Mailbox *m) { c->starred = value; }
static void mark_deleted(Conversation *c, uint64_t value, Mailbox *m) { c->deleted = 1; }

static void take_label(Conversation *c, uint64_t label, Mailbox *m) {
    int kept = 0;
    for (int i = 0; i < c->nlabels; i++)
        if (c->labels[i] != label) c->labels[kept++] = c->labels[i];
    c->nlabels = kept;
}

static void put_label(Conversation *c, uint64_t label, Mailbox *m) {
    take_label(c, label, m);
    if (c->nlabels < 16) c->labels[c->nlabels++] = label;
}

static void move_to(Conversation *c, uint64_t label, Mailbox *m) {
    take_label(c, m->label, m);
    put_label(c, label, m);
}

/*
 * Does `action` to each conversation of `ids` (an i32 count, then the u64 ids), or to none when one
 * is unknown or `status` already holds an error. Consumes `ids` and the mailbox reference.
 */
static void act(Mailbox *m, RustBuffer ids, Action action, uint64_t value, RustCallStatus *status) {
    Session *s = m->session;
    uint8_t *at = ids.data;
    int n = get_int(&at, 4);
    Conversation *found[n + 1];
    for (int i = 0; i < n && !status->code; i++) {
        uint64_t id = get_int(&at, 8);
        if (!(found[i] = find_conversation(s, id))) fail(status, 7, "conversation %lu not found", id);
    }
    if (!status->code) {
        for (int i = 0; i < n; i++) action(found[i], value, m);
        int kept = 0;
        for (int i = 0; i < s->nconversations; i++)
            if (!s->conversations[i].deleted) s->conversations[kept++] = s->conversations[i];
        s->nconversations = kept;
        notify(s);
    }
    free(ids.data);
    release_mailbox(m);
}

static uint64_t known_label(Mailbox *m, uint64_t label, RustCallStatus *status) {
    if (!find_label(m->session, label, NULL, 0)) fail(status, 1, "label %lu not found", label);
    return label;
}

void FN(method_mailbox_mark_conversations_read)(Mailbox *m, RustBuffer ids, RustCallStatus *status) { act(m, ids, set_unread, 0, status); }
void FN(method_mailbox_mark_conversations_unread)(Mailbox *m, RustBuffer ids, RustCallStatus *status) { act(m, ids, set_unread, 1, status); }
void FN(method_mailbox_star_conversations)(Mailbox *m, RustBuffer ids, RustCallStatus *status) { act(m, ids, set_starred, 1, status); }
void FN(method_mailbox_unstar_conversations)(Mailbox *m, RustBuffer ids, RustCallStatus *status) { act(m, ids, set_starred, 0, status); }
void FN(method_mailbox_delete_conversations)(Mailbox *m, RustBuffer ids, RustCallStatus *status) { act(m, ids, mark_deleted, 0, status); }

void FN(method_mailbox_label_conversations)(Mailbox *m, uint64_t label, RustBuffer ids, RustCallStatus *status) {
    act(m, ids, put_label, known_label(m, label, status), status);
}

void FN(method_mailbox_unlabel_conversations)(Mailbox *m, uint64_t label, RustBuffer ids, RustCallStatus *status) {
    act(m, ids, take_label, known_label(m, label, status), status);
}

void FN(method_mailbox_move_conversations)(Mailbox *m, uint64_t label, RustBuffer ids, RustCallStatus *status) {
    act(m, ids, move_to, known_label(m, label, status), status);
}

void FN(method_mailbox_move_conversations_with_remote_id)(Mailbox *m, RustBuffer label, RustBuffer ids, RustCallStatus *status) {
    char *remote = take_str(label);
    Label *l = find_label(m->session, 0, remote, 0);
    if (!l) fail(status, 2, "label %s not found", remote);
    free(remote);
    act(m, ids, move_to, l ? l->id : 0, status);
}

/*
 * The image of a conversation: an SVG avatar of its sender, size x size (48 when null), the
 * initial on the sender's colour, light or dark by mode (light when null). The result is the
 * bytes as a ByteArray travels: an i32 length, then the bytes.
 */
uint64_t FN(method_mailbox_get_image_for_conversation)(Mailbox *m, uint64_t id, RustBuffer size, RustBuffer mode) {
    RustCallStatus status = { 0 };
    RustBuffer image = { 0 };
    uint8_t *at = size.data;
    unsigned pixels = get_int(&at, 1) ? get_int(&at, 4) : 48;
    char mode_name[16] = "light";
    at = mode.data;
    if (get_int(&at, 1)) {
        int n = get_int(&at, 4);
        snprintf(mode_name, sizeof mode_name, "%.*s", n, (char *)at);
    }
    int dark = !strcmp(mode_name, "dark");
    Conversation *c = find_conversation(m->session, id);
    if (!c) {
        fail(&status, 7, "conversation %lu not found", id);
    } else if (!dark && strcmp(mode_name, "light")) {
        fail(&status, 10, "invalid image mode %s", mode_name);
    } else {
        char initial[8], svg[512];
        uint32_t color = avatar(c, initial);
        int n = snprintf(svg, sizeof svg,
                         "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%u\" height=\"%u\" viewBox=\"0 0 100 100\">"
                         "<rect width=\"100\" height=\"100\" rx=\"50\" fill=\"#%06x\"/><text x=\"50\" y=\"50\" dy=\".35em\" "
                         "text-anchor=\"middle\" font-family=\"sans-serif\" font-size=\"50\" fill=\"%s\">%s</text></svg>",
                         pixels, pixels, dark ? color >> 1 & 0x7f7f7f : color, dark ? "#e8e8e8" : "#ffffff", initial);
        put_int(&image, n, 4);
        put(&image, svg, n);
    }
    free(size.data);
    free(mode.data);
    release_mailbox(m);
    return ready(NULL, image, status);
}
