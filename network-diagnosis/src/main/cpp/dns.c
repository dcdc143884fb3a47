/* dns: one query of a record type to a name server, port 53, over UDP: rtt, rcode and answers. */
#include "diag.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define DNS_PORT 53
#define DNS_HEADER 12

static const struct {
    const char *name;
    int code;
} TYPES[] = {
    {"A", 1}, {"NS", 2}, {"CNAME", 5}, {"SOA", 6}, {"PTR", 12}, {"MX", 15}, {"TXT", 16},
    {"AAAA", 28}, {"SRV", 33}, {"ANY", 255},
};

static int type_code(const char *name) {
    for (size_t i = 0; i < sizeof(TYPES) / sizeof(TYPES[0]); ++i) {
        if (strcasecmp(TYPES[i].name, name) == 0) {
            return TYPES[i].code;
        }
    }
    return -1;
}

static const char *type_name(int code) {
    for (size_t i = 0; i < sizeof(TYPES) / sizeof(TYPES[0]); ++i) {
        if (TYPES[i].code == code) {
            return TYPES[i].name;
        }
    }
    return "OTHER";
}

/* Writes the query into q; returns its length, or -1 for a name that can't be encoded. */
static int build_query(unsigned char *q, size_t cap, int id, const char *domain, int type) {
    size_t pos = DNS_HEADER;
    memset(q, 0, DNS_HEADER);
    q[0] = (unsigned char) (id >> 8);
    q[1] = (unsigned char) id;
    q[2] = 0x01;  /* recursion desired */
    q[5] = 1;     /* one question */
    const char *label = domain;
    while (*label) {
        const char *dot = strchr(label, '.');
        size_t len = dot ? (size_t) (dot - label) : strlen(label);
        if (len == 0 || len > 63 || pos + len + 6 > cap) {
            return -1;
        }
        q[pos++] = (unsigned char) len;
        memcpy(q + pos, label, len);
        pos += len;
        label += len + (dot != NULL);
    }
    q[pos++] = 0;
    q[pos++] = (unsigned char) (type >> 8);
    q[pos++] = (unsigned char) type;
    q[pos++] = 0;
    q[pos++] = 1;  /* class IN */
    return (int) pos;
}

/* Reads the (compressed) name at *pos into name; returns 0, or -1 on a malformed message. */
static int read_name(const unsigned char *msg, size_t len, size_t *pos, char *name, size_t cap) {
    size_t p = *pos, out = 0;
    int jumped = 0, hops = 0;
    name[0] = '\0';
    while (p < len) {
        unsigned char c = msg[p];
        if (c == 0) {
            if (!jumped) {
                *pos = p + 1;
            }
            return 0;
        }
        if ((c & 0xc0) == 0xc0) {
            if (p + 1 >= len || ++hops > 32) {
                return -1;
            }
            if (!jumped) {
                *pos = p + 2;
            }
            jumped = 1;
            p = (size_t) ((c & 0x3f) << 8 | msg[p + 1]);
            continue;
        }
        if (p + 1 + c > len || out + c + 2 > cap) {
            return -1;
        }
        if (out > 0) {
            name[out++] = '.';
        }
        memcpy(name + out, msg + p + 1, c);
        out += c;
        name[out] = '\0';
        p += 1 + c;
    }
    return -1;
}

/* Writes the rdata of one answer as text. */
static void rdata_text(const unsigned char *msg, size_t len, size_t pos, int type, size_t rdlen,
                       char *text, size_t cap) {
    size_t p = pos;
    text[0] = '\0';
    if (type == 1 && rdlen == 4) {
        inet_ntop(AF_INET, msg + pos, text, (socklen_t) cap);
    } else if (type == 28 && rdlen == 16) {
        inet_ntop(AF_INET6, msg + pos, text, (socklen_t) cap);
    } else if (type == 2 || type == 5 || type == 12) {
        read_name(msg, len, &p, text, cap);
    } else if (type == 15 && rdlen > 2) {
        int pref = msg[pos] << 8 | msg[pos + 1];
        char host[256];
        p = pos + 2;
        read_name(msg, len, &p, host, sizeof(host));
        snprintf(text, cap, "%d %s", pref, host);
    } else if (type == 16) {
        size_t out = 0;
        while (p < pos + rdlen && out + 1 < cap) {
            size_t n = msg[p++];
            for (size_t i = 0; i < n && p < pos + rdlen && out + 1 < cap; ++i) {
                text[out++] = (char) msg[p++];
            }
        }
        text[out] = '\0';
    } else {
        for (size_t i = 0; i < rdlen && 2 * i + 3 <= cap; ++i) {
            snprintf(text + 2 * i, 3, "%02x", msg[pos + i]);
        }
    }
}

/* Writes rcode and answers; returns 0, or -1 on a malformed message. */
static int parse_answer(json_t *out, const unsigned char *msg, size_t len) {
    char name[256], data[512];
    size_t pos = DNS_HEADER;
    int questions = msg[4] << 8 | msg[5];
    int answers = msg[6] << 8 | msg[7];
    json_int(out, "rcode", msg[3] & 0x0f);
    for (int i = 0; i < questions; ++i) {
        if (read_name(msg, len, &pos, name, sizeof(name)) != 0 || pos + 4 > len) {
            return -1;
        }
        pos += 4;
    }
    json_open(out, "answers", '[');
    for (int i = 0; i < answers; ++i) {
        if (read_name(msg, len, &pos, name, sizeof(name)) != 0 || pos + 10 > len) {
            json_close(out, ']');
            return -1;
        }
        int type = msg[pos] << 8 | msg[pos + 1];
        long ttl = (long) ((uint32_t) msg[pos + 4] << 24 | (uint32_t) msg[pos + 5] << 16
                | (uint32_t) msg[pos + 6] << 8 | msg[pos + 7]);
        size_t rdlen = (size_t) (msg[pos + 8] << 8 | msg[pos + 9]);
        pos += 10;
        if (pos + rdlen > len) {
            json_close(out, ']');
            return -1;
        }
        rdata_text(msg, len, pos, type, rdlen, data, sizeof(data));
        pos += rdlen;
        json_open(out, NULL, '{');
        json_str(out, "name", name);
        json_str(out, "type", type_name(type));
        json_int(out, "ttl", ttl);
        json_str(out, "data", data);
        json_close(out, '}');
    }
    json_close(out, ']');
    return 0;
}

void run_dns(task_t *t, json_t *out) {
    struct sockaddr_storage addr;
    socklen_t addr_len;
    char ip[INET6_ADDRSTRLEN] = "";
    unsigned char query[512], answer[4096];
    const char *type = t->type ? t->type : "A";

    result_head(out, "dns", t);
    json_str(out, "server", t->extra);
    json_str(out, "type", type);
    int code = type_code(type);
    int id = (int) (((uintptr_t) t >> 4) ^ (uintptr_t) getpid()) & 0xffff;
    int qlen = code < 0 || t->domain == NULL ? -1 : build_query(query, sizeof(query), id, t->domain, code);
    if (qlen < 0) {
        result_error(out, -EINVAL, code < 0 ? "unsupported record type" : "invalid domain");
        return;
    }
    if (resolve(t->extra, PREFER_V4, &addr, &addr_len, ip, sizeof(ip)) != 0) {
        result_error(out, DIAG_ERR_RESOLVE, "resolve name server failed");
        return;
    }
    json_str(out, "host_ip", ip);
    set_port(&addr, DNS_PORT);

    int fd = socket(addr.ss_family, SOCK_DGRAM | SOCK_CLOEXEC, IPPROTO_UDP);
    if (fd < 0) {
        result_error(out, -errno, strerror(errno));
        return;
    }
    bind_network(fd, t->net_id);
    int err = -ETIMEDOUT;
    double start = now_ms();
    if (connect(fd, (struct sockaddr *) &addr, addr_len) != 0 || send(fd, query, (size_t) qlen, 0) < 0) {
        err = -errno;
    } else {
        while (wait_fd(fd, POLLIN, start + t->timeout)) {
            ssize_t n = recv(fd, answer, sizeof(answer), 0);
            if (n < 0) {
                err = -errno;
                break;
            }
            if (n < DNS_HEADER || (answer[0] << 8 | answer[1]) != id || !(answer[2] & 0x80)) {
                continue;  /* not the answer to this query */
            }
            double rtt = now_ms() - start;
            json_num(out, "rtt", rtt);
            json_num(out, "avg", rtt);
            err = parse_answer(out, answer, (size_t) n) == 0 ? 0 : -EBADMSG;
            break;
        }
    }
    close(fd);
    if (err != 0) {
        if (err != -EBADMSG) {
            json_num(out, "avg", 0);
        }
        result_error(out, err, strerror(-err));
    }
}
