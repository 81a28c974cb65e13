/*
 * Builds the app's shared HTTP stack: a custom resolver that sends hostnames through
 * DNS-over-HTTPS and an OkHttp client for player traffic that uses it. The resolver's own queries
 * travel on a separate short-timeout client, and its endpoint host is reached through fixed
 * bootstrap addresses, so resolving never depends on the resolver itself.
 */
package com.eldenix.specter8k

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object SpecterNet {

    /**
     * Carries only the DNS-over-HTTPS queries, with 5 s timeouts so a slow resolver quickly falls
     * back to system DNS.
     */
    private val bootstrapClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    private val doh = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            // The system property specter.dns.bootstrap (comma-separated addresses) replaces the
            // two resolver addresses; the tests and the start run point it at this machine.
            System.getProperty("specter.dns.bootstrap")?.split(',')?.map { InetAddress.getByName(it.trim()) }
                ?: listOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
        )
        .includeIPv6(false)
        .build()

    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val isIpLiteral = hostname.contains(':') ||
                hostname.all { it.isDigit() || it == '.' } && hostname.count { it == '.' } == 3
            if (isIpLiteral) return Dns.SYSTEM.lookup(hostname)
            // Any DoH failure is retried with system DNS; if that also fails, its exception
            // reaches the caller.
            return runCatching { doh.lookup(hostname) }
                .getOrElse { Dns.SYSTEM.lookup(hostname) }
        }
    }

    /**
     * Every request is resolved through the resolver above, and its User-Agent header is
     * overwritten by the interceptor.
     */
    val playerClient: OkHttpClient = OkHttpClient.Builder()
        .dns(dns)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "Specter8k/1.0")
                    .build()
            )
        }
        .build()
}
