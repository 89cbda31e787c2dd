package com.dravivo.container.util

object JdkVersion {

  val CompatibleJavaVersion = "11"

  def isCompatibleJdk(version: String): Either[Throwable, Boolean] = {
    majorVersion(version)
      .map(_ == CompatibleJavaVersion)
  }

  private def majorVersion(version: String): Either[Throwable, String] = {
    // Legacy versions have the form 1.x.y, newer ones x.y.z
    val LegacyJavaVersion = """1\.(\d+)\..*""".r
    val JavaVersion       = """(\d+)(?:\..*)?""".r
    // Legacy must be tried first, or "1.8.0" would yield "1". "1.8.0_292" gives "8", "11.0.2"
    // gives "11". A bare "17" with no dot gives "17".
    version match {
      case LegacyJavaVersion(v) => Right(v)
      case JavaVersion(v)       => Right(v)
      case _                    => Left(new RuntimeException(s"Unknown Java version format: $version"))
    }
  }

}
