/* JSON text, statistics, name resolution and socket helpers shared by the probes. */
#include "diag.h"

#include <arpa/inet.h>
#include <errno.h>
#include <math.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#if defined(__ANDROID__) && __ANDROID_API__ >= 23
#include <android/multinetwork.h>
#endif

static void json_put(json_t *j, const char *s, size_t n) {
    if (j->len + n + 1 > j->cap) {
        size_t cap = j->cap ? j->cap : 256;
        while (cap < j->len + n + 1) {
            cap *= 2;
        }
        char *buf = realloc(j->buf, cap);
        if (buf == NULL) {
            return;
        }
        j->buf = buf;
        j->cap = cap;
    }
    memcpy(j->buf + j->len, s, n);
    j->len += n;
    j->buf[j->len] = '\0';
}

static void json_raw(json_t *j, const char *s) {
    json_put(j, s, strlen(s));
}

static void json_quoted(json_t *j, const char *s) {
    json_raw(j, "\"");
    for (; s != NULL && *s; ++s) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            char esc[2] = {'\\', (char) c};
            json_put(j, esc, 2);
        } else if (c < 0x20 || c >= 0x7f) {
            char esc[8];
            snprintf(esc, sizeof(esc), "\\u%04x", c);
            json_raw(j, esc);
        } else {
            json_put(j, (const char *) s, 1);
        }
    }
    json_raw(j, "\"");
}

static void json_key(json_t *j, const char *key) {
    if (!j->first) {
        json_raw(j, ",");
    }
    j->first = 0;
    if (key != NULL) {
        json_quoted(j, key);
        json_raw(j, ":");
    }
}

void json_init(json_t *j) {
    memset(j, 0, sizeof(*j));
    j->first = 1;
}

void json_free(json_t *j) {
    free(j->buf);
    json_init(j);
}

void json_open(json_t *j, const char *key, char bracket) {
    json_key(j, key);
    json_put(j, &bracket, 1);
    j->first = 1;
}

void json_close(json_t *j, char bracket) {
    json_put(j, &bracket, 1);
    j->first = 0;
}

void json_str(json_t *j, const char *key, const char *value) {
    json_key(j, key);
    json_quoted(j, value);
}

void json_int(json_t *j, const char *key, long long value) {
    char num[32];
    snprintf(num, sizeof(num), "%lld", value);
    json_key(j, key);
    json_raw(j, num);
}

void json_num(json_t *j, const char *key, double value) {
    char num[32];
    snprintf(num, sizeof(num), "%.3f", isfinite(value) ? value : 0.0);
    json_key(j, key);
    json_raw(j, num);
}

void result_head(json_t *out, const char *method, const task_t *t) {
    json_str(out, "method", method);
    json_str(out, "domain", t->domain);
    json_str(out, "interface", t->interface);
}

void result_error(json_t *out, int code, const char *msg) {
    json_int(out, "errCode", code);
    json_str(out, "errMsg", msg);
}

int result_stats(json_t *out, const double *rtt, int n) {
    double min = 0, max = 0, sum = 0, sq = 0;
    int received = 0;
    for (int i = 0; i < n; ++i) {
        if (rtt[i] < 0) {
            continue;
        }
        if (received == 0 || rtt[i] < min) {
            min = rtt[i];
        }
        if (received == 0 || rtt[i] > max) {
            max = rtt[i];
        }
        sum += rtt[i];
        ++received;
    }
    double avg = received ? sum / received : 0;
    for (int i = 0; i < n; ++i) {
        if (rtt[i] >= 0) {
            sq += (rtt[i] - avg) * (rtt[i] - avg);
        }
    }
    json_int(out, "count", n);
    json_int(out, "received", received);
    json_num(out, "loss", n ? 1.0 - (double) received / n : 1.0);
    json_num(out, "min", min);
    json_num(out, "max", max);
    json_num(out, "avg", avg);
    json_num(out, "stddev", received ? sqrt(sq / received) : 0);
    return received;
}

int resolve(const char *host, int prefer, struct sockaddr_storage *addr, socklen_t *len,
            char *ip, size_t ip_len) {
    char name[256];
    struct addrinfo hints, *list = NULL, *pick = NULL;
    if (host == NULL || *host == '\0') {
        return DIAG_ERR_RESOLVE;
    }
    /* "[::1]" is an IPv6 literal */
    snprintf(name, sizeof(name), "%s", host + (host[0] == '['));
    char *bracket = strchr(name, ']');
    if (bracket != NULL) {
        *bracket = '\0';
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = prefer == ONLY_V4 ? AF_INET : (prefer == ONLY_V6 ? AF_INET6 : AF_UNSPEC);
    hints.ai_socktype = SOCK_DGRAM;
    int rc = getaddrinfo(name, NULL, &hints, &list);
    if (rc != 0) {
        dlog("resolve %s: %s", name, gai_strerror(rc));
        return DIAG_ERR_RESOLVE;
    }
    int want = prefer == PREFER_V6 ? AF_INET6 : AF_INET;
    for (struct addrinfo *ai = list; ai != NULL; ai = ai->ai_next) {
        if (pick == NULL || (pick->ai_family != want && ai->ai_family == want)) {
            pick = ai;
        }
    }
    memcpy(addr, pick->ai_addr, pick->ai_addrlen);
    *len = pick->ai_addrlen;
    freeaddrinfo(list);
    const void *raw = addr->ss_family == AF_INET
            ? (const void *) &((struct sockaddr_in *) addr)->sin_addr
            : (const void *) &((struct sockaddr_in6 *) addr)->sin6_addr;
    inet_ntop(addr->ss_family, raw, ip, ip_len);
    return 0;
}

void set_port(struct sockaddr_storage *addr, int port) {
    if (addr->ss_family == AF_INET) {
        ((struct sockaddr_in *) addr)->sin_port = htons((unsigned short) port);
    } else {
        ((struct sockaddr_in6 *) addr)->sin6_port = htons((unsigned short) port);
    }
}

void bind_network(int fd, long long net_id) {
#if defined(__ANDROID__) && __ANDROID_API__ >= 23
    if (net_id != -1 && android_setsocknetwork((net_handle_t) net_id, fd) != 0) {
        dlog("android_setsocknetwork %lld: %s", net_id, strerror(errno));
    }
#else
    (void) fd;
    (void) net_id;
#endif
}

double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

int wait_fd(int fd, short events, double deadline) {
    for (;;) {
        double left = deadline - now_ms();
        if (left <= 0) {
            return 0;
        }
        struct pollfd pfd = {.fd = fd, .events = events};
        int rc = poll(&pfd, 1, (int) ceil(left));
        if (rc > 0) {
            return pfd.revents;
        }
        if (rc < 0 && errno != EINTR) {
            return 0;
        }
    }
}

void sleep_ms(int ms) {
    if (ms <= 0) {
        return;
    }
    struct timespec ts = {.tv_sec = ms / 1000, .tv_nsec = (long) (ms % 1000) * 1000000L};
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR) {
    }
}
