/* ping: ICMP echo, maxTimes requests of size bytes, interval ms apart, each waiting timeout ms. */
#include "diag.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ICMP_ECHO_REQUEST 8
#define ICMP_ECHO_REPLY 0
#define ICMP6_ECHO_REQUEST 128
#define ICMP6_ECHO_REPLY 129
#define ICMP_HEADER 8
#define MAX_PAYLOAD 65000

int icmp_open(int family, int *raw) {
    int proto = family == AF_INET ? IPPROTO_ICMP : IPPROTO_ICMPV6;
    int fd = socket(family, SOCK_DGRAM | SOCK_CLOEXEC, proto);
    *raw = 0;
    if (fd < 0) {
        dlog("ping socket: %s, trying a raw socket", strerror(errno));
        fd = socket(family, SOCK_RAW | SOCK_CLOEXEC, proto);
        *raw = 1;
    }
    return fd;
}

static uint16_t checksum(const unsigned char *data, size_t len) {
    uint32_t sum = 0;
    for (size_t i = 0; i + 1 < len; i += 2) {
        sum += (uint32_t) (data[i] << 8 | data[i + 1]);
    }
    if (len & 1) {
        sum += (uint32_t) data[len - 1] << 8;
    }
    while (sum >> 16) {
        sum = (sum & 0xffff) + (sum >> 16);
    }
    return (uint16_t) ~sum;
}

size_t icmp_echo(unsigned char *pkt, int family, int id, int seq, int size) {
    size_t len = ICMP_HEADER + (size_t) size;
    memset(pkt, 0, ICMP_HEADER);
    pkt[0] = family == AF_INET ? ICMP_ECHO_REQUEST : ICMP6_ECHO_REQUEST;
    pkt[4] = (unsigned char) (id >> 8);
    pkt[5] = (unsigned char) id;
    pkt[6] = (unsigned char) (seq >> 8);
    pkt[7] = (unsigned char) seq;
    for (size_t i = ICMP_HEADER; i < len; ++i) {
        pkt[i] = (unsigned char) i;
    }
    if (family == AF_INET) {
        /* the kernel sums ICMPv6 and ping sockets itself */
        uint16_t sum = checksum(pkt, len);
        pkt[2] = (unsigned char) (sum >> 8);
        pkt[3] = (unsigned char) sum;
    }
    return len;
}

int icmp_is_reply(const unsigned char *buf, size_t n, int family, int raw, int id, int seq) {
    size_t off = 0;
    if (family == AF_INET && raw) {
        if (n < 20) {
            return 0;
        }
        off = (size_t) (buf[0] & 0x0f) * 4;  /* a raw IPv4 socket reads the IP header too */
    }
    if (n < off + ICMP_HEADER) {
        return 0;
    }
    const unsigned char *icmp = buf + off;
    int type = family == AF_INET ? ICMP_ECHO_REPLY : ICMP6_ECHO_REPLY;
    if (icmp[0] != type || (icmp[6] << 8 | icmp[7]) != (seq & 0xffff)) {
        return 0;
    }
    return !raw || (icmp[4] << 8 | icmp[5]) == (id & 0xffff);
}

void run_ping(task_t *t, json_t *out) {
    struct sockaddr_storage addr;
    socklen_t addr_len;
    char ip[INET6_ADDRSTRLEN] = "";
    int size = t->size < 0 ? 0 : (t->size > MAX_PAYLOAD ? MAX_PAYLOAD : t->size);
    int count = t->max_times > 0 ? t->max_times : 1;

    result_head(out, "ping", t);
    json_int(out, "size", size);
    if (resolve(t->domain, t->prefer, &addr, &addr_len, ip, sizeof(ip)) != 0) {
        result_error(out, DIAG_ERR_RESOLVE, "resolve failed");
        return;
    }
    json_str(out, "host_ip", ip);

    int raw;
    int fd = icmp_open(addr.ss_family, &raw);
    if (fd < 0) {
        result_error(out, -errno, strerror(errno));
        return;
    }
    bind_network(fd, t->net_id);

    unsigned char *pkt = malloc(ICMP_HEADER + MAX_PAYLOAD);
    unsigned char *buf = malloc(ICMP_HEADER + MAX_PAYLOAD + 128);
    double *rtt = malloc(sizeof(double) * (size_t) count);
    int id = (int) (((uintptr_t) t >> 4) ^ (uintptr_t) getpid()) & 0xffff;
    int last_err = -ETIMEDOUT;

    for (int i = 0; i < count; ++i) {
        rtt[i] = -1;
        size_t len = icmp_echo(pkt, addr.ss_family, id, i + 1, size);
        double start = now_ms();
        if (sendto(fd, pkt, len, 0, (struct sockaddr *) &addr, addr_len) < 0) {
            last_err = -errno;
        } else {
            while (wait_fd(fd, POLLIN, start + t->timeout)) {
                ssize_t n = recv(fd, buf, ICMP_HEADER + MAX_PAYLOAD + 128, 0);
                if (n < 0) {
                    last_err = -errno;
                    break;
                }
                if (icmp_is_reply(buf, (size_t) n, addr.ss_family, raw, id, i + 1)) {
                    rtt[i] = now_ms() - start;
                    break;
                }
            }
        }
        if (i + 1 < count) {
            sleep_ms(t->interval);
        }
    }
    close(fd);

    if (result_stats(out, rtt, count) == 0) {
        result_error(out, last_err, strerror(-last_err));
    }
    free(pkt);
    free(buf);
    free(rtt);
}
