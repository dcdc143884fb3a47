/*
 * mtr: a traceroute with ICMP echo (protocol 1) or UDP (protocol 17). Each of maxPaths paths
 * (its own socket, so its own flow) probes ttl 1, 2, ... maxTimes times a hop until the
 * destination answers or maxTtl. IP_RECVERR hands back the routers' ICMP errors.
 */
#include "diag.h"

#include <arpa/inet.h>
#include <errno.h>
#include <linux/errqueue.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define UDP_BASE_PORT 33434
#define PROBE_SIZE 32

typedef struct {
    int fd, raw, icmp, id, family;
    struct sockaddr_storage dst;
    socklen_t dst_len;
} path_t;

static int open_path(const task_t *t, path_t *p) {
    int on = 1;
    p->raw = 0;
    p->fd = p->icmp ? icmp_open(p->family, &p->raw)
            : socket(p->family, SOCK_DGRAM | SOCK_CLOEXEC, IPPROTO_UDP);
    if (p->fd < 0) {
        return -errno;
    }
    bind_network(p->fd, t->net_id);
    if (p->family == AF_INET) {
        setsockopt(p->fd, IPPROTO_IP, IP_RECVERR, &on, sizeof(on));
    } else {
        setsockopt(p->fd, IPPROTO_IPV6, IPV6_RECVERR, &on, sizeof(on));
    }
    return 0;
}

/*
 * Reads one queued error: 1 when it is an ICMP error of a router or of the destination, with
 * the sender in ip and *reached set when the destination itself answered (port unreachable).
 */
static int read_error(const path_t *p, char *ip, size_t ip_len, int *reached) {
    char data[512], control[512];
    struct iovec iov = {.iov_base = data, .iov_len = sizeof(data)};
    struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1, .msg_control = control,
                         .msg_controllen = sizeof(control)};
    if (recvmsg(p->fd, &msg, MSG_ERRQUEUE | MSG_DONTWAIT) < 0) {
        return 0;
    }
    for (struct cmsghdr *c = CMSG_FIRSTHDR(&msg); c != NULL; c = CMSG_NXTHDR(&msg, c)) {
        if (!((c->cmsg_level == IPPROTO_IP && c->cmsg_type == IP_RECVERR)
                || (c->cmsg_level == IPPROTO_IPV6 && c->cmsg_type == IPV6_RECVERR))) {
            continue;
        }
        struct sock_extended_err *ee = (struct sock_extended_err *) CMSG_DATA(c);
        struct sockaddr *from = SO_EE_OFFENDER(ee);
        if (ee->ee_origin == SO_EE_ORIGIN_ICMP) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) from)->sin_addr, ip, (socklen_t) ip_len);
            *reached = ee->ee_type == 3 && ee->ee_code == 3;   /* port unreachable */
            return 1;
        }
        if (ee->ee_origin == SO_EE_ORIGIN_ICMP6) {
            inet_ntop(AF_INET6, &((struct sockaddr_in6 *) from)->sin6_addr, ip, (socklen_t) ip_len);
            *reached = ee->ee_type == 1 && ee->ee_code == 4;   /* port unreachable */
            return 1;
        }
    }
    return 0;
}

/* One probe with ttl; returns its rtt, or -1 when nothing answered within the timeout. */
static double probe(const task_t *t, path_t *p, int ttl, int seq, char *ip, size_t ip_len, int *reached) {
    unsigned char pkt[64], buf[1024];
    char unused[INET6_ADDRSTRLEN];
    int ignored;
    while (read_error(p, unused, sizeof(unused), &ignored)) {
    }
    if (p->family == AF_INET) {
        setsockopt(p->fd, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
    } else {
        setsockopt(p->fd, IPPROTO_IPV6, IPV6_UNICAST_HOPS, &ttl, sizeof(ttl));
    }
    size_t len = PROBE_SIZE;
    if (p->icmp) {
        len = icmp_echo(pkt, p->family, p->id, seq, PROBE_SIZE);
    } else {
        memset(pkt, 0, len);
    }
    double start = now_ms();
    if (sendto(p->fd, pkt, len, 0, (struct sockaddr *) &p->dst, p->dst_len) < 0) {
        return -1;
    }
    int ev;
    while ((ev = wait_fd(p->fd, POLLIN | POLLERR, start + t->timeout)) != 0) {
        if ((ev & POLLERR) && read_error(p, ip, ip_len, reached)) {
            return now_ms() - start;
        }
        struct sockaddr_storage from;
        socklen_t from_len = sizeof(from);
        ssize_t n = recvfrom(p->fd, buf, sizeof(buf), MSG_DONTWAIT, (struct sockaddr *) &from, &from_len);
        if (n >= 0 && (!p->icmp || icmp_is_reply(buf, (size_t) n, p->family, p->raw, p->id, seq))) {
            const void *raw = from.ss_family == AF_INET
                    ? (const void *) &((struct sockaddr_in *) &from)->sin_addr
                    : (const void *) &((struct sockaddr_in6 *) &from)->sin6_addr;
            inet_ntop(from.ss_family, raw, ip, (socklen_t) ip_len);
            *reached = 1;
            return now_ms() - start;
        }
    }
    return -1;
}

void run_mtr(task_t *t, json_t *out) {
    path_t p;
    char host_ip[INET6_ADDRSTRLEN] = "";
    int count = t->max_times > 0 ? t->max_times : 1;
    int max_ttl = t->max_ttl > 0 ? t->max_ttl : 30;
    int paths = t->max_paths > 0 ? t->max_paths : 1;

    memset(&p, 0, sizeof(p));
    p.icmp = t->protocol != IPPROTO_UDP;
    result_head(out, "mtr", t);
    json_str(out, "protocol", p.icmp ? "icmp" : "udp");
    if (resolve(t->domain, t->prefer, &p.dst, &p.dst_len, host_ip, sizeof(host_ip)) != 0) {
        result_error(out, DIAG_ERR_RESOLVE, "resolve failed");
        return;
    }
    json_str(out, "host_ip", host_ip);
    p.family = p.dst.ss_family;

    double *rtt = malloc(sizeof(double) * (size_t) count);
    int err = 0;
    json_open(out, "paths", '[');
    for (int path = 0; path < paths && err == 0; ++path) {
        err = open_path(t, &p);
        if (err != 0) {
            break;
        }
        p.id = (int) (((size_t) t >> 4) + (size_t) getpid() + (size_t) path) & 0xffff;
        set_port(&p.dst, UDP_BASE_PORT + path);
        int reached = 0;
        json_open(out, NULL, '{');
        json_int(out, "path", path);
        json_open(out, "hops", '[');
        for (int ttl = 1; ttl <= max_ttl && !reached; ++ttl) {
            char ip[INET6_ADDRSTRLEN] = "*";
            for (int i = 0; i < count; ++i) {
                char from[INET6_ADDRSTRLEN];
                int hit = 0;
                rtt[i] = probe(t, &p, ttl, ttl * count + i, from, sizeof(from), &hit);
                if (rtt[i] >= 0 && strcmp(ip, "*") == 0) {
                    strcpy(ip, from);
                }
                reached |= hit;
            }
            json_open(out, NULL, '{');
            json_int(out, "hop", ttl);
            json_str(out, "ip", ip);
            result_stats(out, rtt, count);
            json_close(out, '}');
        }
        json_close(out, ']');
        json_int(out, "reached", reached);
        json_close(out, '}');
        close(p.fd);
    }
    json_close(out, ']');
    if (err != 0) {
        result_error(out, err, strerror(-err));
    }
    free(rtt);
}
