/*
 * udp detect: sends the payload (hex text of the bytes) maxTimes times to domain:port and times
 * the replies. switchSrcPort 1 takes a new source port for each probe; exType 1 is the QUIC probe.
 */
#include "diag.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int hex_value(char c) {
    if (c >= '0' && c <= '9') {
        return c - '0';
    }
    if (c >= 'a' && c <= 'f') {
        return c - 'a' + 10;
    }
    if (c >= 'A' && c <= 'F') {
        return c - 'A' + 10;
    }
    return -1;
}

/* Returns the byte count, or -1 when hex is not an even run of hex digits. */
static ssize_t hex_decode(const char *hex, unsigned char *bytes) {
    size_t len = strlen(hex);
    if (len % 2) {
        return -1;
    }
    for (size_t i = 0; i < len; i += 2) {
        int hi = hex_value(hex[i]);
        int lo = hex_value(hex[i + 1]);
        if (hi < 0 || lo < 0) {
            return -1;
        }
        bytes[i / 2] = (unsigned char) (hi << 4 | lo);
    }
    return (ssize_t) (len / 2);
}

static int open_connected(const task_t *t, const struct sockaddr_storage *addr, socklen_t len) {
    int fd = socket(addr->ss_family, SOCK_DGRAM | SOCK_CLOEXEC, IPPROTO_UDP);
    if (fd < 0) {
        return -errno;
    }
    bind_network(fd, t->net_id);
    if (connect(fd, (const struct sockaddr *) addr, len) != 0) {
        int err = -errno;
        close(fd);
        return err;
    }
    return fd;
}

void run_udp(task_t *t, json_t *out) {
    struct sockaddr_storage addr;
    socklen_t addr_len;
    char ip[INET6_ADDRSTRLEN] = "";
    int count = t->max_times > 0 ? t->max_times : 1;
    const char *hex = t->extra ? t->extra : "";

    result_head(out, "udp", t);
    json_int(out, "port", t->port);
    json_int(out, "exType", t->ex_type);
    unsigned char *payload = malloc(strlen(hex) / 2 + 1);
    ssize_t size = hex_decode(hex, payload);
    if (size < 0) {
        result_error(out, -EINVAL, "payload is not hex");
        free(payload);
        return;
    }
    json_int(out, "size", size);
    if (resolve(t->domain, t->prefer, &addr, &addr_len, ip, sizeof(ip)) != 0) {
        result_error(out, DIAG_ERR_RESOLVE, "resolve failed");
        free(payload);
        return;
    }
    json_str(out, "host_ip", ip);
    set_port(&addr, t->port);

    double *rtt = malloc(sizeof(double) * (size_t) count);
    unsigned char buf[2048];
    int last_err = -ETIMEDOUT;
    int fd = -1;
    for (int i = 0; i < count; ++i) {
        rtt[i] = -1;
        if (fd < 0 || t->switch_src_port) {
            if (fd >= 0) {
                close(fd);
            }
            fd = open_connected(t, &addr, addr_len);
        }
        double start = now_ms();
        if (fd < 0) {
            last_err = fd;
        } else if (send(fd, payload, (size_t) size, 0) < 0) {
            last_err = -errno;
        } else if (wait_fd(fd, POLLIN, start + t->timeout)) {
            if (recv(fd, buf, sizeof(buf), 0) < 0) {
                last_err = -errno;  /* e.g. ECONNREFUSED: the port is closed */
            } else {
                rtt[i] = now_ms() - start;
            }
        }
        if (i + 1 < count) {
            sleep_ms(t->interval);
        }
    }
    if (fd >= 0) {
        close(fd);
    }
    if (result_stats(out, rtt, count) == 0) {
        result_error(out, last_err, strerror(-last_err));
    }
    free(rtt);
    free(payload);
}
